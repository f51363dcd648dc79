package cn.lorrolor.trailcollector;

/**
 * 轨迹类型
 */
public enum TrailType {
    /**
     * 普通页面轨迹
     */
    none,
    /**
     * 推送轨迹
     */
    push
}
