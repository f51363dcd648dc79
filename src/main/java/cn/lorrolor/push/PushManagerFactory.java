/*
 * Lazily creates and caches the push manager by loading a class by name and calling its static
 * getInstance through reflection, so that class is only needed at runtime. Any exception,
 * including a missing class, returns null and leaves the cache empty, so the next call tries
 * again.
 */
package cn.lorrolor.push;

import cn.lorrolor.network.imInf.utils.NLogger.NLogger;

import java.lang.reflect.Method;

public class PushManagerFactory {

    private static IPushManager iPushManager;

    public  static IPushManager getInstance(){

        try {
            if(iPushManager==null) {
                NLogger.i("PushManagerFactory","创建push对象");
                Class clazz = Class.forName( "cn.lorrolor.ntalkerchatpush.PushManager");
                Method method = clazz.getMethod("getInstance");
                iPushManager = (IPushManager)method.invoke(null);
            }
            return iPushManager;
        }catch (Exception e){
            return null;
        }
    }
}
