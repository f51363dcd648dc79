package cn.lorrolor.stt;

import java.lang.reflect.Constructor;

/**
 * 语音识别代理，通过反射加载语音识别插件
 */
public class SttProxy {

    private static ISttPresenter sKernel;

    private SttProxy() {
    }

    /**
     * The engine of the speech-to-text plug-in, created once; null when the plug-in is absent.
     */
    public static synchronized ISttPresenter kernal() {
        // A failed load is not cached; sKernel stays null and the next call tries reflection
        // again.
        if (sKernel == null) {
            try {
                Class<?> clzz = Class.forName("cn.lorrolor.ntalkerchatstt.IFlySttHelper");
                Constructor<?> c = clzz.getConstructor();
                // Any failure, including a class that does not implement ISttPresenter, is caught
                // and gives null.
                sKernel = (ISttPresenter) c.newInstance();
            } catch (Exception e) {
                return null;
            }
        }
        return sKernel;
    }
}
