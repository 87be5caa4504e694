package common;

import com.uvc.core.AbstractApplication;

import java.util.List;

import org.w3c.dom.Element;

import shared.SearchCriterion;

/**
 * The custom-field side of a module's search views: it knows the signed-in user's custom field
 * templates of the module and tests custom-field criteria (SearchCriterion.type 8 + the field's
 * position in the templates) against an item's stored field values.
 */
public class ViewOptions {

    /** The first criterion type that stands for a custom field. */
    private static final int FIRST_CUSTOM = 8;

    private final AbstractApplication application;
    private final int moduleType;

    /** @param moduleType the module whose custom fields are searched (1 tasks) */
    public ViewOptions(AbstractApplication application, int moduleType) {
        this.application = application;
        this.moduleType = moduleType;
    }

    /**
     * Whether the custom field the criterion names matches it, in the custom field values
     * (CustomFieldUtils XML) of an item. Text without field values is compared as a whole.
     */
    public boolean matches(SearchCriterion criterion, String fieldValues) {
        // Only text that is XML can hold field values; other text is not given to the parser.
        Element root = fieldValues == null || !fieldValues.trim().startsWith("<") ? null
                : CustomFieldUtils.findElement(CustomFieldUtils.parseDocument(fieldValues), CustomFieldUtils.ROOT);
        // Null text, text that is not XML, and XML without the root element are all matched as
        // plain text against the whole string.
        if (root == null) {
            return criterion.matchesText(fieldValues);
        }
        List fields = CustomFieldUtils.parseTemplates(application.getUserPreferenceData()
                .getModuleCustomFieldsTemplates(moduleType, application.getGlobalPool().getUserIDCode()), false);
        // Types below 8 are not custom fields. Type 8 is the first template, so type 10 reads the
        // third field (index 2).
        int index = criterion.type - FIRST_CUSTOM;
        if (index < 0 || index >= fields.size()) {
            return false;
        }
        // The stored values are read into the templates only after the index check, so an
        // out-of-range criterion never reaches this read.
        CustomFieldUtils.readValues(fields, root);
        return criterion.matchesText(((CustomField) fields.get(index)).getValue());
    }
}
