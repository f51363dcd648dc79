/*
 * Pairs the suggestion view with its presenter. The presenter gets each edit and answers with
 * onGuideUpdate or hideInputGuideArea. sendDirectlyOnGuideClicked chooses between the view's
 * replace and send actions.
 */
package cn.lorrolor.inputguide;

/**
 * 输入联想 MVP 约定
 */
public interface InputGuideContract {

    interface InputGuideView<P> {
        /** 联想结果更新 */
        void onGuideUpdate(InputGuideBean bean);

        /** 用联想项替换输入框内容 */
        void replaceEditContentByGuideItem(String item);

        /** 直接发送联想项 */
        void sendGuideItem(String item);

        void hideInputGuideArea();
    }

    interface InputGuidePresenter {
        /** 点击联想项时是否直接发送 */
        boolean sendDirectlyOnGuideClicked();

        void onEditContentChanged(String text);
    }
}
