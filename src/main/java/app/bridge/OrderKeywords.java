/*
 * Shared phrase lists: every platform gets the cancel and ignore lists as they are, and
 * NEW_ORDER_KEYWORDS combined with its own order phrase.
 */
package app.bridge;

import kotlin.collections.CollectionsKt;

import java.util.List;

public abstract class OrderKeywords {
    public static final List NEW_ORDER_KEYWORDS = CollectionsKt.listOf(new String[]{"신규 주문", "새 주문", "새로운 주문", "주문이 도착", "주문이 들어", "주문 접수 요청", "배달 주문", "포장 주문", "픽업 주문", "new order"});
    public static final List CANCEL_KEYWORDS = CollectionsKt.listOf(new String[]{"주문 취소", "취소되었", "취소 요청", "취소됐", "order cancel"});
    public static final List IGNORE_KEYWORDS = CollectionsKt.listOf(new String[]{"[광고]", "(광고)", "리뷰", "정산"});
}
