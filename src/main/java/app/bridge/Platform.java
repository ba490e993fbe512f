/*
 * Describes one platform: its id, whether findPlatform considers it, the app packages it claims,
 * its order, cancel and ignore keyword lists, and whether events of ordinal 2 ring. All fields are
 * final and set once, and equals, hashCode and toString all cover the same seven fields.
 */
package app.bridge;

import kotlin.jvm.internal.Intrinsics;

import java.util.List;

public final class Platform {
    public final String platformId;
    public final boolean enabled;
    public final List packages;
    /**
     * Typed Object, unlike the other lists; PLATFORMS fills it with the result of CollectionsKt.plus.
     */
    public final Object orderKeywords;
    public final List cancelKeywords;
    public final List ignoreKeywords;
    public final boolean ringAll;

    public Platform(String str, boolean z, List list, List list2, List list3, List list4, boolean z2) {
        Intrinsics.checkNotNullParameter(list3, "cancelKeywords");
        Intrinsics.checkNotNullParameter(list4, "ignoreKeywords");
        this.platformId = str;
        this.enabled = z;
        this.packages = list;
        this.orderKeywords = list2;
        this.cancelKeywords = list3;
        this.ignoreKeywords = list4;
        this.ringAll = z2;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Platform)) {
            return false;
        }
        Platform platform = (Platform) obj;
        // Every field takes part, so two entries with the same id but different keywords or flags
        // are unequal.
        return Intrinsics.areEqual(this.platformId, platform.platformId) && this.enabled == platform.enabled && Intrinsics.areEqual(this.packages, platform.packages) && Intrinsics.areEqual(this.orderKeywords, platform.orderKeywords) && Intrinsics.areEqual(this.cancelKeywords, platform.cancelKeywords) && Intrinsics.areEqual(this.ignoreKeywords, platform.ignoreKeywords) && this.ringAll == platform.ringAll;
    }

    public final int hashCode() {
        // Folds the fields in declaration order with multiplier 31, covering the same fields
        // equals compares.
        return Boolean.hashCode(this.ringAll) + ((this.ignoreKeywords.hashCode() + ((this.cancelKeywords.hashCode() + ((this.orderKeywords.hashCode() + ((this.packages.hashCode() + ((Boolean.hashCode(this.enabled) + (this.platformId.hashCode() * 31)) * 31)) * 31)) * 31)) * 31)) * 31);
    }

    public final String toString() {
        return "Platform(id=" + this.platformId + ", enabled=" + this.enabled + ", packages=" + this.packages + ", orderKeywords=" + this.orderKeywords + ", cancelKeywords=" + this.cancelKeywords + ", ignoreKeywords=" + this.ignoreKeywords + ", ringAll=" + this.ringAll + ")";
    }
}
