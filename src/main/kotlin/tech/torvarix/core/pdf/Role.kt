/*
 * Fixes the set of roles a document field can take, pairing each with a display label and one of
 * five kinds grouping party details, header fields, item-table markers, money amounts and tax.
 */
package tech.torvarix.core.pdf

/**
 * The fixed vocabulary of data roles, each with a display label and a kind.
 */
enum class Role(val label: String, val kind: Kind) {
    // Seller block
    SELLER_NAME("Seller name", Kind.PARTY),
    SELLER_PIN("Seller PIN", Kind.PARTY),
    SELLER_ADDRESS("Seller address", Kind.PARTY),
    SELLER_PHONE("Seller phone", Kind.PARTY),
    SELLER_EMAIL("Seller email", Kind.PARTY),
    // Customer block
    BUYER_NAME("Customer name", Kind.PARTY),
    BUYER_PIN("Customer PIN", Kind.PARTY),
    BUYER_PHONE("Customer phone", Kind.PARTY),
    BUYER_EMAIL("Customer email", Kind.PARTY),
    // Document header
    DOC_IDENT("Document identifier", Kind.DOC),
    DOC_TYPE("Document type", Kind.DOC),
    DOC_NUMBER("Document number", Kind.DOC),
    DOC_DATE("Document date", Kind.DOC),
    // Item-table columns
    ITEM_TABLE("Item table header", Kind.TABLE),
    COL_QTY("Quantity column", Kind.TABLE),
    COL_RATE("Rate column", Kind.TABLE),
    COL_AMOUNT("Amount column", Kind.TABLE),
    TABLE_END("Last item row", Kind.TABLE),
    // Money totals
    LINES_TOTAL("Lines total", Kind.MONEY),
    DISCOUNT("Discount", Kind.MONEY),
    SUBTOTAL("Sub total", Kind.MONEY),
    /**
     * TAX_LINE is the only TAX entry; the tax total beside it counts as MONEY.
     */
    TAX_LINE("Tax", Kind.TAX),
    TAX_TOTAL("Tax total", Kind.MONEY),
    GRAND_TOTAL("Grand total", Kind.MONEY),
    PAYMENT("Payment", Kind.MONEY);

    /**
     * Every Role entry carries exactly one of these kinds; PARTY covers both seller and customer
     * blocks.
     */
    enum class Kind { PARTY, DOC, TABLE, MONEY, TAX }
}
