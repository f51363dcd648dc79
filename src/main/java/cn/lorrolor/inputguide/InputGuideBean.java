/*
 * Holds one suggestion result: the keyword it was computed for and the matching strings. A null
 * list becomes an empty list, so getGuideList never returns null.
 */
package cn.lorrolor.inputguide;

import java.util.ArrayList;
import java.util.List;

/**
 * 一次联想结果：关键字和联想列表
 */
public class InputGuideBean {

    private final String keyword;
    private final List<String> guideList;

    public InputGuideBean(String keyword, List<String> guideList) {
        this.keyword = keyword;
        this.guideList = guideList == null ? new ArrayList<String>() : guideList;
    }

    public String getKeyword() {
        return keyword;
    }

    public List<String> getGuideList() {
        return guideList;
    }
}
