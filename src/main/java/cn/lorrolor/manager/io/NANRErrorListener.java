/*
 * One method with no arguments; the implementer decides what handling means.
 */
package cn.lorrolor.manager.io;

/**
 * ANR处理监听
 */
public interface NANRErrorListener {
    void handleAnrError();
}
