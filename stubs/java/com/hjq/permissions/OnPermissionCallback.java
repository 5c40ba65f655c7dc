/*
 * Stand-in for the callback of XXPermissions (com.hjq.permissions), which no registry here serves.
 */
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {

    /** @param all true when every asked permission was granted */
    void onGranted(List<String> permissions, boolean all);

    /** @param never true when the system will not ask again */
    void onDenied(List<String> permissions, boolean never);
}
