/*
 * Creates one shared speech engine on first request and forwards speech calls to it. The engine
 * class is loaded by name through reflection, and the choice comes from a provider code that is
 * fixed at 1 here. A failed load leaves nothing cached, so the next kernal() call tries again. The
 * instance methods act only once kernal() has stored an engine; until then they do nothing, and
 * isSpeaking reports false.
 */
package cn.lorrolor.tts;

import android.content.Context;

import java.lang.reflect.Constructor;

/**
 *
 * @Description: 文字转语音代理类
 */
public class TtsProxy implements ITTS
{

    /**
     * The single engine shared by all callers; only kernal() assigns it, and it stays null until a
     * load succeeds.
     */
    private static ITTS sKernel;

    private TtsProxy()
    {

    }

    public static synchronized ITTS kernal()
    {

        if (sKernel == null)
        {
            try
            {
                // Code 1 picks the first class and 2 the second. Any other code skips both
                // branches, so null is returned and nothing is cached.
                int type = getProvider();
                if (type == 1)
                {
                    Class<?> clzz = Class.forName("cn.lorrolor.ntalkerchattts.IFlyTtsHelper");
                    Constructor<?> c = clzz.getConstructor();
                    sKernel = (ITTS) c.newInstance();

                }
                else if (type == 2)
                {
                    Class<?> clzz = Class.forName("cn.lorrolor.ntalkerchattts.BaiduTtsHelper");
                    Constructor<?> c = clzz.getConstructor();
                    sKernel = (ITTS) c.newInstance();

                }
            }
            catch (Exception e)
            {
                // Any reflection failure lands here, such as a missing class, no public
                // no-argument constructor, or a class that is not an ITTS. sKernel stays null, so
                // a later call retries the load.
                return null;
            }
        }
        return sKernel;
    }

    private static int getProvider()
    {
        return 1;
    }

    @Override
    public void init(Context context)
    {
    }

    @Override
    public boolean isSpeaking()
    {
        return (sKernel != null) ? sKernel.isSpeaking() : false;
    }

    @Override
    public void speak(String text)
    {
        if (sKernel != null)
        {
            sKernel.speak(text);
        }
    }

    @Override
    public void stop()
    {
        if (sKernel != null)
        {
            sKernel.stop();
        }
    }

    @Override
    public void resume()
    {
        if (sKernel != null)
        {
            sKernel.resume();
        }

    }

    @Override
    public void pause()
    {
        if (sKernel != null)
        {
            sKernel.pause();
        }

    }

}
