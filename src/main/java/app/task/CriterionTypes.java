package app.task;

import shared.SearchCriterion;

/**
 * Criterion types (SearchCriterion.type) beyond the fixed task columns 0..7 test a custom field.
 */
final class CriterionTypes {
    /** The first type that stands for a custom field. */
    static final int FIRST_CUSTOM = 8;

    private CriterionTypes() {
    }

    static boolean isCustom(SearchCriterion criterion) {
        // Any type of 8 or more counts as custom; there is no upper bound.
        return criterion.type >= FIRST_CUSTOM;
    }
}
