// Stand-in for the host platform's product descriptor: names the product type a licence is checked for.
package com.garnolor.dqc.commons.license;

public final class ProductDescriptor {

    private final ProductType type;

    private ProductDescriptor(ProductType type) {
        this.type = type;
    }

    public static ProductDescriptor createGenericProduct(ProductType type) {
        return new ProductDescriptor(type);
    }

    public ProductType getType() {
        return type;
    }
}
