/*
 * Immutable record of one event from a source platform and package: its kind, title, text,
 * timestamp, key and two int flags. It has field-by-field equality, hashing and a readable dump.
 * copyUnacked derives a copy that differs only in acked.
 */
package app.bridge;

import kotlin.jvm.internal.Intrinsics;

public final class OrderRecord {
    public OrderRecord(String platform, String packageName, String kind, String title,
                       String text, long time, String nkey, int acked, int test) {
        this.platform = platform;
        this.packageName = packageName;
        this.kind = kind;
        this.title = title;
        this.text = text;
        this.time = time;
        this.nkey = nkey;
        this.acked = acked;
        this.test = test;
    }

    /** Copy of the record with acked reset to 0. */
    public static OrderRecord copyUnacked(OrderRecord source) {
        // Every other field is carried over unchanged, including test.
        String platform = source.platform;
        String packageName = source.packageName;
        String kind = source.kind;
        return new OrderRecord(platform, packageName, kind, source.title, source.text, source.time, source.nkey, 0, source.test);
    }

    /**
     * All nine fields take part, and two null strings count as equal. Because acked is compared, a
     * copyUnacked copy never equals an original whose acked is not 0.
     */
    @Override
    public final boolean equals(Object obj) {
        OrderRecord orderRecord;
        return this == obj || ((obj instanceof OrderRecord) && Intrinsics.areEqual(this.platform, (orderRecord = (OrderRecord) obj).platform) && Intrinsics.areEqual(this.packageName, orderRecord.packageName) && Intrinsics.areEqual(this.kind, orderRecord.kind) && Intrinsics.areEqual(this.title, orderRecord.title) && Intrinsics.areEqual(this.text, orderRecord.text) && this.time == orderRecord.time && Intrinsics.areEqual(this.nkey, orderRecord.nkey) && this.acked == orderRecord.acked && this.test == orderRecord.test);
    }

    /**
     * Folds the same nine fields with a multiplier of 31. platform, packageName and kind are
     * dereferenced directly, so a null in any of them throws here. A null title, text or nkey adds
     * 0.
     */
    @Override
    public final int hashCode() {
        int result = this.platform.hashCode() * 31;
        result = (this.packageName.hashCode() + result) * 31;
        result = (this.kind.hashCode() + result) * 31;
        String title = this.title;
        result = (result + (title == null ? 0 : title.hashCode())) * 31;
        String text = this.text;
        result = (result + (text == null ? 0 : text.hashCode())) * 31;
        result = (Long.hashCode(this.time) + result) * 31;
        String nkey = this.nkey;
        result = (result + (nkey == null ? 0 : nkey.hashCode())) * 31;
        result = (Integer.hashCode(this.acked) + result) * 31;
        return Integer.hashCode(this.test) + result;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        // The labels read Plain( and pkg=, so the output does not match the class and field names.
        sb.append("Plain(platform=");
        sb.append(this.platform);
        sb.append(", pkg=");
        sb.append(this.packageName);
        sb.append(", kind=");
        sb.append(this.kind);
        sb.append(", title=");
        sb.append(this.title);
        sb.append(", text=");
        sb.append(this.text);
        sb.append(", time=");
        sb.append(this.time);
        sb.append(", nkey=");
        sb.append(this.nkey);
        sb.append(", acked=");
        sb.append(this.acked);
        sb.append(", test=");
        sb.append(this.test);
        sb.append(")");
        return sb.toString();
    }

    public final String kind;
    public final String nkey;
    public final int acked;
    public final String packageName;
    public final String platform;
    public final long time;
    public final String title;
    public final String text;
    public final int test;
}
