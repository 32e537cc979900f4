// Stand-in for the calling SDK's MissingPermissionException: thrown when calling or answering without a permission.
package com.sinch.android.rtc;

public class MissingPermissionException extends RuntimeException {

    private final String requiredPermission;

    public MissingPermissionException(String requiredPermission) {
        super("Missing permission " + requiredPermission);
        this.requiredPermission = requiredPermission;
    }

    public String getRequiredPermission() {
        return requiredPermission;
    }
}
