/*
 * Plain holder for one product's listing fields, with no behavior of its own.
 */
package app.util.billing;

public class ProductInfo {
    public String sku;
    public String title;
    public String iconUrl;
    public String imageUrl;
    public String category;
    public float price;
    public float rating;
}
