/*
 * Holds four text criteria for filtering transactions: product, sid and a from and to date. The
 * setters return the same object, so calls chain, e.g. new
 * TransactionFilter().setProduct(p).setSid(s).
 */
package data;

/**
 * Each criterion starts as an empty string, so the getters never return null unless a setter is
 * passed null.
 */
public class TransactionFilter {
    private String product = "";
    private String sid = "";
    private String fromDate = "";
    private String toDate = "";

    public String getProduct() {
        return product;
    }

    public TransactionFilter setProduct(String product) {
        this.product = product;
        return this;
    }

    public String getSid() {
        return sid;
    }

    public TransactionFilter setSid(String sid) {
        this.sid = sid;
        return this;
    }

    public String getFromDate() {
        return fromDate;
    }

    public TransactionFilter setFromDate(String fromDate) {
        this.fromDate = fromDate;
        return this;
    }

    public String getToDate() {
        return toDate;
    }

    public TransactionFilter setToDate(String toDate) {
        this.toDate = toDate;
        return this;
    }
}
