/*
 * Picks the step advisor for a product type and checks it against the product configuration.
 * getStepAdvisor builds the type-specific advisor through createAdvisor. If that advisor is a
 * GenericStepAdvisor, its group ids are matched one-to-one against the configuration's option ids.
 * Any mismatch logs an error and swaps in a DefaultStepAdvisor; other advisors are returned as
 * built.
 */
package print.io;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import print.io.beans.productvariants.ProductOption;
import print.io.piopublic.ProductType;

public class StepAdvisorFactory {

    public static StepAdvisor getStepAdvisor(ProductType productType, ProductConfiguration productConfiguration) {
        StepAdvisor stepAdvisor = createAdvisor(productType, productConfiguration);
        // Advisors that are not a GenericStepAdvisor skip the check and are returned exactly as
        // createAdvisor built them.
        if (stepAdvisor instanceof GenericStepAdvisor) {
            String message;
            GenericStepAdvisor genericStepAdvisor = (GenericStepAdvisor) stepAdvisor;

            // count mismatches between the advisor's group ids and the configuration's options
            List<Object> groupIds = new ArrayList<Object>(genericStepAdvisor.getGroupIds());
            // errorCount ends as the number of group ids left unmatched plus the number of options
            // with no matching id. It starts at the count of all ids, falls by one per match and
            // rises by one per miss; with ids [a, b] and options a, b, c it goes 2, 1, 0, 1.
            int errorCount = groupIds.size();
            for (ProductOption productOption : productConfiguration.getOptions()) {
                // The copied list loses each matched id, so a second option mapping to the same id
                // counts as a miss, while the advisor's own id collection is left untouched.
                if (groupIds.remove(StringUtils.toGroupId(productOption.getId()))) {
                    errorCount--;
                } else {
                    errorCount++;
                }
            }

            // Any mismatch in either direction, whether an extra option or an unused group id,
            // logs under the tag DEV and falls back to the default advisor.
            if (errorCount != 0) {
                message = "[ERR] Using GenericStepAdvisor for " + productType.name();
                Log.e("DEV", message);
                stepAdvisor = new DefaultStepAdvisor(productConfiguration);
            } else {
                message = "[OK]  Using StepAdvisor for " + productType.name();
            }
        } else {
            String message = "[OK]  StepAdvisor not defined for " + productType.name();
        }
        return stepAdvisor;
    }

    /**
     * Maps each product type to its advisor class; every advisor built here receives the same
     * configuration.
     */
    private static StepAdvisor createAdvisor(ProductType productType, ProductConfiguration productConfiguration) {
        StepAdvisor stepAdvisor;
        switch (productType) {
            case ACRYLIC_PRINTS:
                stepAdvisor = new PrintOptionGroupFactoryB(productConfiguration);
                break;
            case CANVAS_WRAPS:
                stepAdvisor = new CanvasWrapStepAdvisor(productConfiguration);
                break;
            case DUVET_COVERS:
                stepAdvisor = new DuvetCoverStepAdvisor(productConfiguration);
                break;
            case FLAT_CARDS:
                stepAdvisor = new FlatCardsStepAdvisor(productConfiguration);
                break;
            case FOLDED_CARDS:
                stepAdvisor = new FoldedCardsStepAdvisor(productConfiguration);
                break;
            case FRAMED_CANVAS:
                stepAdvisor = new FramedCanvasStepAdvisor(productConfiguration);
                break;
            case FRAMED_LEATHER_GALLERY_WRAPS:
                stepAdvisor = new FramedLeatherWrapStepAdvisor(productConfiguration);
                break;
            case FRAMED_PRINTS:
                stepAdvisor = new FramedPrintStepAdvisor(productConfiguration);
                break;
            case GICLEE_ART_PRINTS:
                stepAdvisor = new PrintOptionGroupFactoryA(productConfiguration);
                break;
            case LAYFLAT_PHOTOBOOKS:
                stepAdvisor = new LayflatPhotobookStepAdvisor(productConfiguration);
                break;
            case LEATHER_GALLERY_WRAPS:
                stepAdvisor = new LeatherGalleryWrapStepAdvisor(productConfiguration);
                break;
            case MEMENTOS:
                stepAdvisor = new MementoStepAdvisor(productConfiguration);
                break;
            case METAL_PRINTS:
                stepAdvisor = new MetalPrintStepAdvisor(productConfiguration);
                break;
            case OUTDOOR_CANVAS_WRAPS:
                stepAdvisor = new OutdoorCanvasWrapStepAdvisor(productConfiguration);
                break;
            case PHONE_CASES:
                stepAdvisor = new PhoneCaseStepAdvisor(productConfiguration);
                break;
            case POSTERS:
                stepAdvisor = new PosterStepAdvisor(productConfiguration);
                break;
            case PRINTS:
                stepAdvisor = new PrintStepAdvisor(productConfiguration);
                break;
            case PROFESSIONAL_PRINTS:
                stepAdvisor = new ProfessionalPrintStepAdvisor(productConfiguration);
                break;
            case TABLET_CASES:
                stepAdvisor = new TabletCaseStepAdvisor(productConfiguration);
                break;
            case THROW_PILLOWS:
                stepAdvisor = new ThrowPillowStepAdvisor(productConfiguration);
                break;
            case WALL_CALENDARS:
                stepAdvisor = new WallCalendarStepAdvisor(productConfiguration);
                break;

            // Product types without a case of their own get the DefaultStepAdvisor.
            default:
                stepAdvisor = new DefaultStepAdvisor(productConfiguration);
                break;
        }

        return stepAdvisor;
    }
}
