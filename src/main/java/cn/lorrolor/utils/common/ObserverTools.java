/*
 * Gives each task type one Observable through which setMsg broadcasts a type, arguments and the
 * caller's file and line to listeners. Each listener is wrapped in an XNObserver that registers
 * itself on construction. observerMap indexes the wrappers by context string and listener hash, so
 * they can be removed per context or per listener. setMsg fills the single shared ObMsgBean and
 * notifies, and each XNObserver turns it into an argument array with the path last.
 */
package cn.lorrolor.utils.common;

import android.content.Context;
import android.util.SparseArray;

import cn.lorrolor.utils.entity.ObMsgBean;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

/**
 * 观察者工具类
 */

public class ObserverTools extends Observable {
    /**
     * Registry of instances by task type; getInstance fills it and deleteObservers empties the
     * entry.
     */
    private static SparseArray<ObserverTools> observables = new SparseArray<>();
    private final int taskType;
    private HashMap<String, SparseArray<XNObserver>> observerMap = new HashMap<>();
    /**
     * Reused for every setMsg call rather than created per message.
     */
    private ObMsgBean obMsgBean;

    private ObserverTools(int taskType) {
        this.taskType = taskType;
        obMsgBean = new ObMsgBean();
    }

    /**
     * Returns the cached instance for taskType, creating and caching it on first request.
     */
    public static ObserverTools getInstance(int taskType) {
        ObserverTools inst;
        if (observables.get(taskType) != null) {
            inst = observables.get(taskType);
        } else {
            inst = new ObserverTools(taskType);
            observables.put(taskType, inst);
        }

        return inst;
    }

    /**
     * Returns null when the listener is null, otherwise this, so calls can be chained.
     */
    public ObserverTools addXNObserver(Context context, OnObserverToolListener observerToolListener) {
        if (null == observerToolListener) {
            return null;
        }

        XNObserver xnObserver = this.new XNObserver(this);
        xnObserver.setListener(observerToolListener);
        // Observers are grouped by context.toString(), and within a group keyed by the listener's
        // hashCode, so adding the same listener again replaces the map entry and unregisters the
        // earlier observer.
        String key = context.toString();

        if (observerMap.containsKey(key)) {
            // Unregistering the earlier wrapper keeps a re-added listener from being called twice
            // per message.
            XNObserver oldObserver = observerMap.get(key).get(observerToolListener.hashCode());
            if (oldObserver != null) {
                deleteObserver(oldObserver);
            }
            observerMap.get(key).put(observerToolListener.hashCode(), xnObserver);
        } else {
            SparseArray<XNObserver> xnObservers = new SparseArray<>();
            xnObservers.put(observerToolListener.hashCode(), xnObserver);
            observerMap.put(key, xnObservers);
        }

        return this;
    }

    /**
     * 删除所有的观察者
     */
    @Override
    public void deleteObservers() {
        // Removing the registry entry means the next getInstance with this taskType builds a fresh
        // instance.
        super.deleteObservers();
        observerMap.clear();
        observables.remove(taskType);
    }

    /**
     * 删除指定Context的注册的观察者
     */
    public void deleteContextObservers(Context context) {
        String key = context.toString();

        if (observerMap.containsKey(key)) {
            int nsize = observerMap.get(key).size();
            for (int i = 0; i < nsize; i++) {
                XNObserver xnObserver = observerMap.get(key).valueAt(i);
                deleteObserver(xnObserver);
            }
            observerMap.remove(key);
        }
    }

    /**
     * Only unregisters from the Observable; the map entry stays until deleteContextObservers or
     * deleteObservers.
     */
    public void disposeObserver(Context context, OnObserverToolListener li) {
        if (li != null && observerMap.containsKey(context.toString())) {
            String key = context.toString();
            XNObserver xnObserver = observerMap.get(key).get(li.hashCode());
            deleteObserver(xnObserver);
        }
    }

    public void setMsg(int type, Object... parm) {
        obMsgBean.setType(type);

        //输出文件名和行号
        String filePath = getCurrentFileName();
        int lineNum = _LINE_();
        String path = "文件 : " + filePath + " 行号 : " + lineNum;
        obMsgBean.setPath(path);

        for (int i = 0; i < parm.length; i++) {
            obMsgBean.setMsg(parm[i]);
        }

        // Observable.notifyObservers does nothing unless the changed flag is set first.
        setChanged();
        notifyObservers(obMsgBean);
    }

    private static String getCurrentFileName() {
        // On a standard trace, index 0 is this method, 1 is setMsg and 2 is setMsg's caller, so 3
        // is the method one level above that.
        StackTraceElement st = new Exception().getStackTrace()[3];
        return st.getFileName().replace(".java", "");
    }

    private static int _LINE_() {
        StackTraceElement st = new Exception().getStackTrace()[3];
        return st.getLineNumber();
    }

    public interface OnObserverToolListener {
        void onNext(int type, Object... data) throws Exception;
    }

    public class XNObserver implements Observer {
        ArrayList<OnObserverToolListener> listeners = new ArrayList<OnObserverToolListener>();

        //注册观察者
        public XNObserver(Observable o) {
            o.addObserver(this);
        }

        @Override
        public void update(Observable o, Object arg) {
            final ObMsgBean obMsgBean = (ObMsgBean) arg;
            //path参数加在最后了
            Object[] objects = new Object[obMsgBean.getMsg().size() + 1];

            for (int i = 0; i < obMsgBean.getMsg().size(); i++) {
                objects[i] = obMsgBean.getMsg().get(i);
            }
            objects[obMsgBean.getMsg().size()] = obMsgBean.getPath();

            // The try wraps the whole loop, so a listener that throws stops the rest in this
            // observer from being called.
            try {
                for (int i = 0; i < listeners.size(); i++) {
                    listeners.get(i).onNext(obMsgBean.getType(), objects);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void setListener(OnObserverToolListener listener) {
            // contains uses equals, so adding an equal listener again is ignored.
            if (!listeners.contains(listener)) {
                listeners.add(listener);
            }
        }
    }
}
