// Stand-in for the Samsung Knox SDK (a device SDK that no registry serves): a package name with
// its optional signature; two identities are equal when both are.
package com.samsung.android.knox;

import java.util.Objects;

public class AppIdentity {
    private final String packageName;
    private final String signature;

    public AppIdentity(String packageName, String signature) {
        this.packageName = packageName;
        this.signature = signature;
    }

    public String getPackageName() {
        return packageName;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AppIdentity)) {
            return false;
        }
        AppIdentity other = (AppIdentity) o;
        return Objects.equals(packageName, other.packageName) && Objects.equals(signature, other.signature);
    }

    @Override
    public int hashCode() {
        return Objects.hash(packageName, signature);
    }
}
