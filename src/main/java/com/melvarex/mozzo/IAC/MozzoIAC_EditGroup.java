/*
 * Groups several checkable form fields of one page so they are checked, filled and navigated
 * together. initSpecific only stores member names and optional rule lists. linkToComponents must
 * then be called with the composer's components to turn those names into objects. Only after that
 * can check, fillWithValue, navigation and onChanged use the components list. The group is itself
 * an EditCheckable, so groups can be nested, but it shows nothing: activate and toFullscreen do
 * nothing.
 */
package com.melvarex.mozzo.IAC;

import android.content.Context;

import com.melvarex.mozzo.MozzoMagView;
import com.melvarex.mozzo.MozzoReaderController;
import com.melvarex.mozzo.data.MozzoMzFile;
import com.melvarex.mozzo.data.MozzoPage;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MozzoIAC_EditGroup extends MozzoIAComponent implements MozzoIAC_EditCheckable {

    /**
     * Raw names from Components, kept only until linkToComponents resolves them and clears this
     * field.
     */
    public JSONArray componentNames;
    public ArrayList<MozzoIAC_EditCheckable> components;
    public ArrayList<MozzoIAC_Rule> rulesIfTrue;
    public ArrayList<MozzoIAC_Rule> rulesIfFalse;
    public boolean highlightSelected;
    public boolean rulesOnChangedIfFilled;
    public ArrayList<MozzoIAC_Rule> rulesOnChanged;

    /**
     * Index in components of the first editable text field, or -1 when linkToComponents finds
     * none; getSelected then returns null.
     */
    public int selectedEditableComponent = 0;
    /**
     * Index of the member filled by the next fillWithValue; it wraps to 0 after the last member.
     */
    public int selectedComponent = 0;

    public MozzoIAC_EditGroup(Context ctx, JSONObject obj, MozzoMzFile mzFile, int pageN, String iType) throws JSONException {
        super(ctx, obj, mzFile, pageN, iType);
    }

    @Override
    public void activate(MozzoMagView magView, MozzoPage page, boolean closeOthers) {

    }

    @Override
    protected void initSpecific(JSONObject obj) throws JSONException {
        JSONObject properties = obj.getJSONObject("Properties");

        // Every key here is optional; a missing key gives a null list or false.
        try {
            componentNames = properties.getJSONArray("Components");
        } catch (JSONException e) {
            componentNames = null;
        }

        try {
            rulesIfTrue = MozzoIAC_Rule.getRuleFromJSON(properties.getJSONArray("RulesIfTrue"), pageNum);
        } catch (JSONException e) {
            rulesIfTrue = null;
        }

        try {
            rulesIfFalse = MozzoIAC_Rule.getRuleFromJSON(properties.getJSONArray("RulesIfFalse"), pageNum);
        } catch (JSONException e) {
            rulesIfFalse = null;
        }

        try {
            highlightSelected = properties.getBoolean("HighlightSelection");
        } catch (JSONException e) {
            highlightSelected = false;
        }

        // OnChange
        try {
            rulesOnChanged = MozzoIAC_Rule.getRuleFromJSON(properties.getJSONArray("RulesOnChanged"), pageNum);
        } catch (JSONException e) {
            rulesOnChanged = null;
        }

        try {
            rulesOnChangedIfFilled = properties.getBoolean("RulesOnChangedWhenFilled");
        } catch (JSONException e) {
            rulesOnChangedIfFilled = false;
        }
    }

    @Override
    public void toFullscreen(MozzoPage page, Context ctx, MozzoReaderController controller, MozzoIAC_Button sender,
                             boolean closeOthers) {

    }

    @Override
    public boolean check() {
        // Passes only when every member passes and stops at the first failure; an empty group
        // passes.
        for (MozzoIAC_EditCheckable component : components) {
            if (!component.check()) return false;
        }
        return true;
    }

    @Override
    public ArrayList<MozzoIAC_Rule> getRulesForResult(boolean result) {
        // The result may be null when the matching rule list was absent from the JSON.
        return result ? rulesIfTrue : rulesIfFalse;
    }

    @Override
    public void fillWithValue(String value) {
        // Fills the current member, whatever its type, then advances with wrap-around. With 3
        // members and selectedComponent 2, member 2 is filled and the index returns to 0.
        components.get(selectedComponent).fillWithValue(value);
        ++selectedComponent;
        if (selectedComponent >= components.size()) selectedComponent = 0;
        setSelected();
    }

    @Override
    public void setSelected() {
        // Without HighlightSelection nothing happens; otherwise every member is told to mark
        // itself selected, not only the current one.
        if (highlightSelected) {
            for (MozzoIAC_EditCheckable component : components) {
                component.setSelected();
            }
        }
    }

    public void linkToComponents(ArrayList<MozzoIAComponent> composerComponents) {
        // Both indices are reset. Because componentNames is cleared at the end of this method, a
        // second call finds no names and leaves components empty.
        components = new ArrayList<MozzoIAC_EditCheckable>();
        selectedEditableComponent = -1;
        selectedComponent = 0;
        // Names are resolved in JSON order, so components follows the Components array. Names with
        // no match are skipped, which shifts the indices of later members.
        for (int i = 0; componentNames != null && i < componentNames.length(); ++i) {
            try {
                String componentName = componentNames.getString(i);

                compLoop:
                for (MozzoIAComponent component : composerComponents) {
                    // A name matches only an EditCheckable on the same page, and the labelled
                    // break keeps only the first match when names repeat in the composer.
                    if (MozzoIAC_EditCheckable.class.isInstance(component) && component.pageNum == pageNum && component.name.equals(componentName)) {
                        components.add((MozzoIAC_EditCheckable) component);
                        ((MozzoIAC_EditCheckable) component).setGroup(this);
                        // Only the first editable text field becomes the initial selection.
                        if (selectedEditableComponent == -1 && MozzoIAC_EditText.class.isInstance(component) && ((MozzoIAC_EditText) component).editable)
                            selectedEditableComponent = components.indexOf(component);
                        break compLoop;
                    }
                }

            } catch (JSONException e) {

            }
        }
        // destroy useless json array
        componentNames = null;
    }

    /**
     * Ignored: a group keeps no parent, and getGroup always returns null.
     */
    @Override
    public void setGroup(MozzoIAC_EditGroup group) {
    }

    /**
     * Always null. So if a parent group has RulesOnChangedWhenFilled set, a nested group counts as
     * unfilled and blocks the parent's change rules.
     */
    @Override
    public String getValue() {
        return null;
    }

    @Override
    public MozzoIAC_EditGroup getGroup() {
        return null;
    }

    public MozzoIAC_EditCheckable getSelected() {
        return selectedEditableComponent >= 0 ? components.get(selectedEditableComponent) : null;
    }

    /**
     * Scans the members after the given one for an editable text field, without changing the
     * selection. For a non-member, indexOf gives -1, so the scan starts at 0.
     */
    public boolean hasNextEditable(MozzoIAC_EditText component) {
        int position = components.indexOf(component);
        for (int i = position + 1; i < components.size(); ++i) {
            MozzoIAC_EditCheckable current = components.get(i);
            if (MozzoIAC_EditText.class.isInstance(current) && ((MozzoIAC_EditText) current).editable) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mirrors hasNextEditable but scans backwards; for a non-member the position is -1, so the
     * loop never runs and false is returned.
     */
    public boolean hasPreviousEditable(MozzoIAC_EditText component) {
        int position = components.indexOf(component);
        for (int i = position - 1; i >= 0; --i) {
            MozzoIAC_EditCheckable current = components.get(i);
            if (MozzoIAC_EditText.class.isInstance(current) && ((MozzoIAC_EditText) current).editable) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan as hasNextEditable, but the found field also becomes both the selected and the
     * next-filled member, and highlighting is reapplied. At the end of the list it returns null
     * and leaves the selection unchanged.
     */
    public MozzoIAC_EditCheckable getNextEditable(MozzoIAC_EditText component) {
        int position = components.indexOf(component);
        for (int i = position + 1; i < components.size(); ++i) {
            MozzoIAC_EditCheckable current = components.get(i);
            if (MozzoIAC_EditText.class.isInstance(current) && ((MozzoIAC_EditText) current).editable) {
                selectedComponent = selectedEditableComponent = components.indexOf(current);
                setSelected();
                return current;
            }
        }
        return null;
    }

    /**
     * Backward counterpart of getNextEditable, with the same selection update; before the first
     * member it returns null.
     */
    public MozzoIAC_EditCheckable getPreviousEditable(MozzoIAC_EditText component) {
        int position = components.indexOf(component);
        for (int i = position - 1; i >= 0; --i) {
            MozzoIAC_EditCheckable current = components.get(i);
            if (MozzoIAC_EditText.class.isInstance(current) && ((MozzoIAC_EditText) current).editable) {
                selectedComponent = selectedEditableComponent = components.indexOf(current);
                setSelected();
                return current;
            }
        }
        return null;
    }

    public void onChanged(MozzoMagView magView) {
        boolean applyRules = true;
        // With RulesOnChangedWhenFilled set, one null or empty value suppresses the rules; fields
        // holding "a", "" and "c" apply nothing.
        if (rulesOnChangedIfFilled) {
            for (MozzoIAC_EditCheckable current : components) {
                if (current.getValue() == null || current.getValue().length() == 0) {
                    applyRules = false;
                    break;
                }
            }
        }
        // Rules apply in list order; without RulesOnChanged nothing runs.
        if (applyRules && rulesOnChanged != null)
            for (MozzoIAC_Rule currentRule : rulesOnChanged)
                currentRule.apply(magView);
    }

}
