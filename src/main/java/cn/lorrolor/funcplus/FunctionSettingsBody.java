/*
 * Holds the data for one function entry: its icon resource, display name, target class, type and
 * selection flags. Two entries are equal when their names match. Every instance returns hash code
 * 1, so hash-based collections put them all in one bucket and tell them apart by name.
 */
package cn.lorrolor.funcplus;

public class FunctionSettingsBody {

    public boolean isCheked = false;//选择按钮是否点击
    public boolean isClickable = true;//按钮是否能够被点击
    public int functionPosition = 0 ;//按钮所在集合的位置
    public Class<?> functionClass = null;
    public String functionName = null;
    public int functionIcon = 0;
    public int plusFunctionType = 0;
    //自定义跳转界面

    public boolean isDefineFunc = false;
    @Override
    public int hashCode() {
        return  1;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof FunctionSettingsBody){
            FunctionSettingsBody mb = (FunctionSettingsBody)o;
            // Compares names only; the other fields play no part.
            return this.functionName.equals(mb.functionName);
        }
        // Objects of other types fall back to identity comparison.
        return super.equals(o);
    }
}
