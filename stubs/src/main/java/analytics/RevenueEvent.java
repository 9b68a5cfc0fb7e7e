// Stand-in for the analytics SDK's revenue event: a value object (product, price, quantity, purchase data).
package analytics;

public class RevenueEvent {
    private String productId;
    private double price;
    private int quantity;
    private String receipt;
    private String receiptSignature;

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public void setPurchaseData(String receipt, String receiptSignature) {
        this.receipt = receipt;
        this.receiptSignature = receiptSignature;
    }

    public String getProductId() {
        return productId;
    }

    public double getPrice() {
        return price;
    }

    public int getQuantity() {
        return quantity;
    }
}
