package print.io.piopublic;

/**
 * Stand-in for the print.io (Gooten) SDK's type of a photo picked for a product.
 */
public interface PhotoData {
}
