/*
 * Keeps a process-wide, thread-safe list of proxy providers and runs them in registration order
 * against one shared context and output list.
 */
package org.dordarix.neoforge.client.clipmap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.dordarix.neoforge.network.ClipmapSurfaceProxyPayload;

public final class SurfaceFeatureProxyRegistry {
  private static final CopyOnWriteArrayList<SurfaceFeatureProxyProvider> PROVIDERS =
      new CopyOnWriteArrayList<>();

  private SurfaceFeatureProxyRegistry() {
  }

  public static void register(SurfaceFeatureProxyProvider provider) {
    if (provider != null) {
      // addIfAbsent drops duplicates by equals, so a provider registered twice still runs once;
      // null is ignored.
      PROVIDERS.addIfAbsent(provider);
    }
  }

  public static boolean unregister(SurfaceFeatureProxyProvider provider) {
    return PROVIDERS.remove(provider);
  }

  public static void collect(SurfaceFeatureProxyProvider.Context context,
                             List<VisibleSurfaceProxy> output) {
    for (SurfaceFeatureProxyProvider provider : PROVIDERS) {
      context.checkCurrent();
      // The cap is checked only before each provider runs, so a single provider can push the list
      // past MAX_PROXIES.
      if (output.size() >= ClipmapSurfaceProxyPayload.MAX_PROXIES) {
        return;
      }
      provider.collect(context, output);
    }
  }
}
