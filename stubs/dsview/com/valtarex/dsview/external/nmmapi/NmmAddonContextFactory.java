/* Stand-in for DSView's NMM add-on API (com.valtarex.dsview.external.nmmapi), written from the
 * plug-in's calls; it is not DSView's own code. */
package com.valtarex.dsview.external.nmmapi;

/**
 * Gives the add-on the context that DSView bound to the current thread; threads that the
 * add-on starts from it inherit it.
 */
public class NmmAddonContextFactory
{
    private static final NmmAddonContextFactory s_factory = new NmmAddonContextFactory();

    private final ThreadLocal<NmmAddonContext> m_context = new InheritableThreadLocal<NmmAddonContext>();

    public static NmmAddonContextFactory getNmmAddonContextFactory()
    {
        return s_factory;
    }

    /** @return the thread's context; an empty one when DSView bound none */
    public NmmAddonContext getNmmAddonContext()
    {
        NmmAddonContext context = m_context.get();
        return context == null ? new NmmAddonContext(null, null) : context;
    }

    /** Binds a context to the current thread (DSView's part of a request). */
    public void setNmmAddonContext(NmmAddonContext context)
    {
        m_context.set(context);
    }
}
