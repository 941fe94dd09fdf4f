/*
 * Makes the text field show the "nama" entry of a chosen map item instead of the whole map's
 * toString text.
 */
package pdam.eoffice.sim.eofficebaru.helpers;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

import java.util.Map;

/**
 * An AutoCompleteTextView whose items are the maps of a SimpleAdapter; a chosen item shows its "nama".
 */
public class PDAMCustomAutoComplete extends AutoCompleteTextView {

    public PDAMCustomAutoComplete(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected CharSequence convertSelectionToString(Object selectedItem) {
        // A map item shows its "nama" value, and a map with no such key leaves the field blank.
        // Any other item type, such as a plain String, keeps the default conversion.
        if (selectedItem instanceof Map) {
            Object nama = ((Map<?, ?>) selectedItem).get("nama");
            return nama != null ? nama.toString() : "";
        }
        return super.convertSelectionToString(selectedItem);
    }
}
