/*
 * Extends the risk order with what a backend keeps per order: a bounded history of rendered
 * messages, the last reject or cancel reason, a parent/child tree, and prev/next links in a doubly
 * linked list managed from the same package. Each typed addHistory overload appends the message
 * through add, which takes history buffers from a static pool shared by every order. Some
 * overloads also copy user data or a reason. clear and release undo this state so instances can be
 * reused.
 */
package lansaren.ember.backend;

import lansaren.anvil.util.AppendableEntryBuilder;
import lansaren.anvil.util.AsciiStringBuilder;
import lansaren.anvil.util.CharSequenceUtil;
import lansaren.anvil.util.ObjectPool;
import lansaren.anvil.util.annotation.Timestamp;
import lansaren.ember.message.trade.OrderCancelEvent;
import lansaren.ember.message.trade.OrderCancelRejectEvent;
import lansaren.ember.message.trade.OrderCancelRequest;
import lansaren.ember.message.trade.OrderEvent;
import lansaren.ember.message.trade.OrderNewRequest;
import lansaren.ember.message.trade.OrderRejectEvent;
import lansaren.ember.message.trade.OrderReplaceRejectEvent;
import lansaren.ember.message.trade.OrderReplaceRequest;
import lansaren.ember.message.trade.OrderStatusRequest;
import lansaren.ember.message.trade.TradeApiMessage;
import lansaren.ember.service.data.Trade;
import lansaren.ember.service.oms.risk.api.RiskOrder;
import lansaren.ember.util.MultiObjectPool;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.function.Consumer;

public class BackendOrder extends RiskOrder {

    public static final int MAX_ORDER_HISTORY_DEPTH = 50;
    /**
     * Children beyond this count are not linked, so such orders keep no parent and no root.
     */
    private static final int MAX_CHILDREN_TO_KEEP_IN_MEMORY = 1000;

    @Timestamp
    private long updateTimestamp;

    private final Deque<AppendableEntryBuilder> history = new ArrayDeque<>(16);
    private int historyDepth; // Does not decrease when messages have to be removed from `history` due to MAX_ORDER_HISTORY_DEPTH

    /**
     * Static, so every order in the process borrows and returns its history entries through this
     * one pool.
     */
    private static ObjectPool<AppendableEntryBuilder> historyEntriesPool = new ObjectPool<>(128, AppendableEntryBuilder::new);

    BackendOrder prev;
    BackendOrder next;

    /**
     * Null means this order is its own root; see getRoot.
     */
    private BackendOrder root;
    private BackendOrder parent;
    private List<BackendOrder> children = new ArrayList<>();

    public boolean isModified;

    /**
     * Last reject or cancel reason.
     */
    private final AsciiStringBuilder lastRejectReason = new AsciiStringBuilder();

    @Override
    public void clear() {
        children.clear();
        history.clear();
        historyDepth = 0;
        isModified = false;
        parent = null;
        root = null;
        updateTimestamp = Long.MIN_VALUE;
        lastRejectReason.clear();

        // Unlinks this order from the list before the base class resets, so its neighbours no
        // longer point at a cleared order.
        removeFromMRU();
        super.clear();
    }

    /**
     * Detaches every child first, which lets a final child pass canBeRecycled's parent check; such
     * children are released recursively along with their own children. Non-final children stay
     * alive but no longer point to this order.
     */
    @Override
    public void release(MultiObjectPool objectPool) {
        for (int i = 0; i < children.size(); ++i) {
            BackendOrder child = children.get(i);
            child.parent = null;
            if (child.isFinal() && child.canBeRecycled()) {
                child.release(objectPool);
            }
        }

        // History buffers go back to the shared pool here, whereas clear only empties the deque.
        while (!history.isEmpty()) {
            historyEntriesPool.release(history.remove());
        }

        super.release(objectPool);
    }

    @Override
    public boolean canBeRecycled() {
        return super.canBeRecycled() &&
                parent == null;
    }

    /**
     * Sets only the two links between this and nextOrder; this.prev and nextOrder's former
     * predecessor are left unchanged.
     */
    void insertBefore(BackendOrder nextOrder) {
        nextOrder.prev = this;
        this.next = nextOrder;
    }

    /**
     * Joins the neighbours to each other and nulls both links; on an order that is not linked, it
     * only nulls the links.
     */
    void removeFromMRU() {
        if (this.prev != null) {
            this.prev.next = this.next;
        }

        if (this.next != null) {
            this.next.prev = this.prev;
        }

        this.next = this.prev = null;
    }

    public List<BackendOrder> getChildren() {
        return children;
    }

    public boolean hasActiveChildren() {
        for (int i = 0; i < children.size(); ++i) {
            if (children.get(i).isActive()) {
                return true;
            }
        }

        return false;
    }

    public BackendOrder getParent () {
        return parent;
    }

    @Timestamp
    public long getUpdateTimestamp() {
        return updateTimestamp;
    }

    public CharSequence getCorrelationId() {
        return getFirstOrder().getOrderId();
    }

    public CharSequence getParentCorrelationId() {
        return parent != null ? parent.getFirstOrder().getOrderId() : null;
    }

    void forEachChild(Consumer<BackendOrder> visitor) {
        children.forEach(visitor);
    }

    /**
     * The root comes from the parent's root, so in a chain A, B, C, order C gets root A; once 1000
     * children are linked, no further child is linked.
     */
    void linkChild(BackendOrder child) {
        if (children.size() < MAX_CHILDREN_TO_KEEP_IN_MEMORY) {
            children.add(child);
            child.parent = this;
            child.root = getRoot();
        } else {
            // Too many children: the child stays unlinked from this parent
            assert child.parent == null;
        }
    }

    public BackendOrder getRoot() {
        return root != null ? root : this;
    }

    /**
     * Returns null rather than an empty reason, so callers can test whether a reason is present.
     */
    public CharSequence getReason() {
        return CharSequenceUtil.isEmptyOrNull(lastRejectReason) ? null : lastRejectReason;
    }

    public Deque<AppendableEntryBuilder> getHistory() {
        return history;
    }

    public int getHistoryDepth() {
        return historyDepth;
    }

    /**
     * Keeps at most 50 entries: the 51st message reuses the oldest buffer, so history then holds
     * messages 2 to 51 while historyDepth reads 51. Every recorded message also overwrites the
     * update timestamp.
     */
    private void add(TradeApiMessage message) {
        historyDepth++;

        updateTimestamp = message.getTimestamp();
        AppendableEntryBuilder buffer;

        if (history.size() >= MAX_ORDER_HISTORY_DEPTH) {
            buffer = history.remove();
        } else {
            buffer = historyEntriesPool.borrow();
        }

        buffer.clear();
        message.appendTo(buffer);

        history.add(buffer);
    }

    void addHistory(OrderNewRequest request) {
        add(request);
    }

    /**
     * A replace that carries user data overwrites the order's user data in place.
     */
    void addHistory(OrderReplaceRequest request) {
        add(request);
        if (request.hasUserData()) {
            userData.clear().append(request.getUserData());
        }
    }

    void addHistory(OrderCancelRequest request) {
        add(request);

        if (request.hasReason()) {
            lastRejectReason.clear().append(request.getReason());
        }
    }

    void addHistory(OrderStatusRequest request) {
        // We don't add status requests to history
    }

    void addHistory(OrderEvent event) {
        add(event);
    }

    void addHistory(OrderCancelEvent event) {
        add(event);

        if (event.hasReason()) {
            lastRejectReason.clear().append(event.getReason());
        }
    }

    void addHistory(OrderRejectEvent event) {
        add(event);

        if (event.hasReason()) {
            lastRejectReason.clear().append(event.getReason());
        }
    }

    void addHistory(OrderCancelRejectEvent event) {
        add(event);

        if (event.hasReason()) {
            lastRejectReason.clear().append(event.getReason());
        }
    }

    void addHistory(OrderReplaceRejectEvent event) {
        add(event);

        if (event.hasReason()) {
            lastRejectReason.clear().append(event.getReason());
        }
    }

    /**
     * Redeclared so that classes in this package can call it, since a protected member is
     * otherwise reachable only from subclasses and from the base class's own package.
     */
    @Override
    protected Trade getLastTrade() {
        return super.getLastTrade();
    }

}
