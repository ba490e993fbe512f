/*
 * Matches an app package name to one of the built-in platforms, tests text against keyword lists
 * whose entries are normalized first, and decides from an event's ordinal whether to ring. All
 * three entries share the cancel and ignore lists from OrderKeywords, so editing those lists
 * changes every platform at once.
 */
package app.bridge;

import kotlin.NoWhenBranchMatchedException;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/** 3개 배달 앱(배민·쿠팡이츠·요기요) 기본 플랫폼. */
public abstract class PlatformRegistry {

    /**
     * All three entries are enabled with ringAll false, so an event of ordinal 2 never rings for
     * them; the first entry is given two package names, the others one each.
     */
    public static final List<Platform> PLATFORMS = CollectionsKt.listOf(new Platform[]{new Platform("baemin", true, CollectionsKt.listOf(new String[]{"com.woowahan.baeminorder", "com.woowahan.baemingo"}), CollectionsKt.plus(CollectionsKt.listOf("배달의민족 주문"), OrderKeywords.NEW_ORDER_KEYWORDS), OrderKeywords.CANCEL_KEYWORDS, OrderKeywords.IGNORE_KEYWORDS, false), new Platform("coupang", true, CollectionsKt.listOf("com.coupang.mobile.eats.merchant"), CollectionsKt.plus(CollectionsKt.listOf("쿠팡이츠 주문"), OrderKeywords.NEW_ORDER_KEYWORDS), OrderKeywords.CANCEL_KEYWORDS, OrderKeywords.IGNORE_KEYWORDS, false), new Platform("yogiyo", true, CollectionsKt.listOf("kr.co.yogiyo.owner"), CollectionsKt.plus(CollectionsKt.listOf("요기요 주문"), OrderKeywords.NEW_ORDER_KEYWORDS), OrderKeywords.CANCEL_KEYWORDS, OrderKeywords.IGNORE_KEYWORDS, false)});
    public static final List ORDER_MESSAGES = CollectionsKt.listOf(new String[]{"주문이 도착", "주문이 들어왔", "새로운 주문이 들어", "주문 접수 요청", "new order received"});

    /** 이벤트 종류별로 알림을 울릴지 결정한다. */
    public static final boolean shouldRing(Platform platform, EventKind eventKind, boolean ringOnCancel) {
        // Ordinal 0 always rings, ordinal 1 follows ringOnCancel, and ordinal 2 follows
        // platform.ringAll; any other ordinal reaches the throw, so a new EventKind constant needs
        // its own branch here.
        int ordinal = eventKind.ordinal();
        if (ordinal == 0) {
            return true;
        }
        if (ordinal == 1) {
            return ringOnCancel;
        }
        if (ordinal == 2) {
            return platform.ringAll;
        }
        throw new NoWhenBranchMatchedException();
    }

    /** 공백과 제로폭 문자를 지우고 소문자로 바꾼다. */
    public static String normalize(String str) {
        Intrinsics.checkNotNullParameter(str, "s");
        // Removes runs of whitespace and of U+200B to U+200D and U+FEFF, then lowercases with
        // Locale.ROOT so the device locale has no effect; "New Order" becomes "neworder".
        Pattern compile = Pattern.compile("[\\s\\u200B-\\u200D\\uFEFF]+");
        Intrinsics.checkNotNullExpressionValue(compile, "compile(...)");
        String replaceAll = compile.matcher(str).replaceAll("");
        Intrinsics.checkNotNullExpressionValue(replaceAll, "replaceAll(...)");
        String lowerCase = replaceAll.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerCase, "toLowerCase(...)");
        return lowerCase;
    }

    public static Platform findPlatform(String str, List list) {
        Object next;
        Intrinsics.checkNotNullParameter(list, "platforms");
        Iterator it = list.iterator();
        while (true) {
            if (!it.hasNext()) {
                next = null;
                break;
            }
            next = it.next();
            Platform platform = (Platform) next;
            if (platform.enabled) {
                List<String> list2 = platform.packages;
                // Platforms with an empty package list are skipped; if no enabled platform
                // matches, the outer loop leaves next as null and null is returned.
                if (list2 == null || !list2.isEmpty()) {
                    Iterator it2 = list2.iterator();
                    while (it2.hasNext()) {
                        if (Intrinsics.areEqual(StringsKt.trim((CharSequence) it2.next()).toString(), str)) {
                            return platform;
                        }
                    }
                }
            }
        }
        return (Platform) next;
    }

    public static final boolean containsKeyword(String str, List list) {
        if (list == null || !list.isEmpty()) {
            Iterator it = list.iterator();
            while (it.hasNext()) {
                String normalize = normalize((String) it.next());
                // A keyword that normalizes to nothing is skipped, and an empty list gives false;
                // "order cancel" is tested as "ordercancel".
                if (normalize.length() > 0 && StringsKt.contains(str, normalize, false)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }
}
