// Stand-in for org.webrtc.EglBase: there is no EGL on this JVM; a context is a plain token the
// codec factories and renderers share.
package org.webrtc;

public interface EglBase {
    int[] CONFIG_PLAIN = new int[0];

    interface Context {
    }

    static EglBase create() {
        Context context = new Context() { };
        return new EglBase() {
            private volatile boolean released;

            @Override
            public Context getEglBaseContext() {
                if (released) throw new IllegalStateException("EglBase released");
                return context;
            }

            @Override
            public void release() {
                released = true;
            }
        };
    }

    Context getEglBaseContext();

    void release();
}
