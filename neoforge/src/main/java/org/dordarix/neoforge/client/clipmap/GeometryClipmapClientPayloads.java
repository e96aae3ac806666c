/*
 * Each static method hands one network payload type to the matching GeometryClipmapClient.accept
 * overload, so payload registration gets a method reference per type while this class keeps no
 * state.
 */
package org.dordarix.neoforge.client.clipmap;

import org.dordarix.neoforge.network.ClipmapHeightTilePayload;
import org.dordarix.neoforge.network.ClipmapStatusPayload;
import org.dordarix.neoforge.network.ClipmapSurfaceProxyPayload;

/** Static payload entry points that forward to {@link GeometryClipmapClient}. */
public final class GeometryClipmapClientPayloads {
  private GeometryClipmapClientPayloads() {}

  public static void acceptHeight(ClipmapHeightTilePayload payload) {
    GeometryClipmapClient.accept(payload);
  }

  public static void acceptProxies(ClipmapSurfaceProxyPayload payload) {
    GeometryClipmapClient.accept(payload);
  }

  public static void acceptStatus(ClipmapStatusPayload payload) {
    GeometryClipmapClient.accept(payload);
  }
}
