// Stand-in for the share framework SDK (com.bytedance.ugc.framework.share), which no registry serves.
// The app only hands this type out.
package com.bytedance.ugc.framework.share.interfaces;

public interface ShareService {
}
