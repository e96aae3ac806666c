/*
 * Client entry point whose initializer runs no setup code.
 */
package org.dordarix.neoforge;

import net.fabricmc.api.ClientModInitializer;

public final class RealScaleFabricClient implements ClientModInitializer
{
    @Override
    public void onInitializeClient()
    {
    }
}
