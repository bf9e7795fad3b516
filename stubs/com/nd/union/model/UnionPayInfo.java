/*
 * Stand-in for the channel SDK's payment order: only the fields that ChannelAdapter fills.
 */
package com.nd.union.model;

public class UnionPayInfo {
    public String productName, description, extra, region, currency, productId;
    public String roleId, serverId, orderId;
    public int price, count, amount;
}
