/*
 * Serializable holder for one evaluation item. It carries the item's titles, rank, result, display
 * flag, option type and id, plus per-option lists of raw JSON, text, ids and integer flags. It has
 * only public fields and no behavior.
 */
package cn.lorrolor.settings;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 评价配置中的一项（0 满意度，1 解决状态，2 建议）
 */
public class EvaluateInfo implements Serializable {
    public String evaluateTitle;
    public String itemTitle;
    public int rank;
    public String result;
    /**
     * 0 不显示，1 显示（JSON "userable"）
     */
    public int usealbe;
    public int optionType;
    public String itemId;
    /**
     * 每个选项的原始JSON
     */
    public ArrayList<String> optionarr;
    /**
     * 选项文字
     */
    public ArrayList<String> content;
    public ArrayList<String> optionId;
    public ArrayList<String> optionItemid;
    public ArrayList<Integer> isDefault;
    public ArrayList<Integer> itemUseable;
}
