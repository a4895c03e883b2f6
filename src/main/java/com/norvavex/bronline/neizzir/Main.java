/*
 * Builds the feature menu from descriptor strings returned by KolsonLibrary.getFeatures(),
 * handling them one after another in list order. Each descriptor is split on underscores: the
 * first part picks the kind of control, and the later parts give a page id, a config key and a
 * label. Each control takes its starting state from getFeatureState or getSettingsState and sends
 * changes back through Changes or SettingsChanges. Order matters, because "title", "picker" and
 * "checkbox" entries that go into a settings window look up menu.chSettings by position, so the
 * matching "checkboxSetting" entry must come earlier.
 */
package com.norvavex.bronline.neizzir;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

import com.norvavex.bronline.neizzir.typefaces.CheckBox;
import com.norvavex.bronline.neizzir.typefaces.CheckBoxWindow;
import com.norvavex.bronline.neizzir.typefaces.CheckBoxWindowSetting;
import com.norvavex.bronline.neizzir.typefaces.ColorChange;
import com.norvavex.bronline.neizzir.typefaces.ComponentBlock;
import com.norvavex.bronline.neizzir.typefaces.Menu;
import com.norvavex.bronline.neizzir.typefaces.Slider;

public class Main {

    private KolsonLibrary kolsonLibrary;
    /**
     * Static, so each call to MenuMain replaces the context that every Main instance and subclass
     * sees.
     */
    protected static Context context;

    public final void MenuMain(Context context) {
        this.context = context;
        final Menu menu = new Menu(context);
        kolsonLibrary = new KolsonLibrary();
        final String[] ft = KolsonLibrary.getFeatures();

        // Each feature descriptor is "<type>_<arg1>_<arg2>_..." separated by underscores
        for (String feature : ft) {
            // A label cannot contain an underscore, since it would be split into extra parts. A
            // missing part throws ArrayIndexOutOfBoundsException and a non-numeric id throws
            // NumberFormatException, and either one stops the loop for all remaining descriptors.
            // A type that matches no case is skipped without any error. Example:
            // "slider_0_3_Speed_100" gives page 0, key 3, label "Speed" and 100 as the Slider's
            // fourth constructor argument.
            String[] parts = feature.split("_");
            switch (parts[0]) {
                case "slider": {
                    final int pageId = Integer.parseInt(parts[1]);
                    final int cfgKey = Integer.parseInt(parts[2]);
                    final int current = KolsonLibrary.getFeatureState(pageId, cfgKey);
                    Slider slider = new Slider(context, parts[3], Integer.parseInt(parts[4]), current);
                    slider.setCallback(value -> KolsonLibrary.Changes(pageId, cfgKey, value));
                    menu.addFullWidth(pageId, slider);
                    break;
                }
                case "switch": {
                    final int pageId = Integer.parseInt(parts[1]);
                    final int cfgKey = Integer.parseInt(parts[2]);
                    final String title = parts[3];
                    CheckBox btn = new CheckBox(context);
                    btn.setText(title);
                    int state = KolsonLibrary.getFeatureState(pageId, cfgKey);
                    // Only a stored value of exactly 1 counts as checked; any other value shows
                    // the switch as unchecked.
                    btn.setChecked(state == 1);
                    // The callback is attached after setChecked, so showing the stored state does
                    // not write it back through Changes.
                    btn.setCallback(checked -> KolsonLibrary.Changes(pageId, cfgKey, checked ? 1 : 0));
                    ComponentBlock cell = menu.nextAutoCell(pageId);
                    cell.main.addView(btn);
                    break;
                }
                case "page": {
                    menu.newPage(parts[1], parts[2]);
                    break;
                }
                case "title": {
                    final int pageId = Integer.parseInt(parts[1]);
                    // A value of 0 puts the label on the page itself; any other value puts it in a
                    // settings window.
                    final int IsChSettings = Integer.parseInt(parts[2]);
                    final TextView Title = new TextView(context);
                    Title.setText(parts[3]);
                    Title.setTextSize(9.5f);
                    Title.setTypeface(Utils.font(context));
                    Title.setTextColor(Color.WHITE);

                    if (IsChSettings == 0) {
                        menu.addFullWidth(pageId, Title);
                    } else {
                        // Here pageId is an index into chSettings, not a page id. Index 0 is the
                        // first "checkboxSetting" added, and an index that has not been added yet
                        // throws IndexOutOfBoundsException.
                        menu.chSettings.get(pageId).main.addView(Title);
                    }
                    break;
                }
                case "picker": {
                    final int pageId = Integer.parseInt(parts[1]);
                    final int cfgKey = Integer.parseInt(parts[2]);
                    ColorChange button = new ColorChange(context);
                    button.setText(parts[3]);
                    // Pickers and window checkboxes use the separate settings store, keyed by the
                    // same pair of numbers.
                    int savedColor = KolsonLibrary.getSettingsState(pageId, cfgKey);
                    button.setColor(savedColor);
                    button.setCallback(value -> KolsonLibrary.SettingsChanges(pageId, cfgKey, value));
                    menu.chSettings.get(pageId).main.addView(button);
                    break;
                }
                case "checkbox": {
                    final int pageId = Integer.parseInt(parts[1]);
                    final int cfgKey = Integer.parseInt(parts[2]);
                    CheckBoxWindow button = new CheckBoxWindow(context);
                    button.setText(parts[3]);
                    int state = KolsonLibrary.getSettingsState(pageId, cfgKey);
                    button.setChecked(state == 1);
                    button.setCallback(checked -> KolsonLibrary.SettingsChanges(pageId, cfgKey, checked ? 1 : 0));
                    menu.chSettings.get(pageId).main.addView(button);
                    break;
                }
                case "checkboxSetting": {
                    final int pageId = Integer.parseInt(parts[1]);
                    final int cfgKey = Integer.parseInt(parts[2]);
                    CheckBoxWindowSetting button = new CheckBoxWindowSetting(context, parts[3]);
                    // Added before anything else happens, so this window's chSettings index equals
                    // the number of "checkboxSetting" entries seen before it.
                    menu.chSettings.add(button);
                    // The row's own tick uses the feature store, while the controls inside its
                    // window use the settings store.
                    int state = KolsonLibrary.getFeatureState(pageId, cfgKey);
                    button.setChecked(state == 1);
                    button.setCallback(checked -> KolsonLibrary.Changes(pageId, cfgKey, checked ? 1 : 0));
                    menu.addFullWidth(pageId, button);
                    break;
                }
                case "BLOCK": {
                    int page = Integer.parseInt(parts[1]);
                    // Only "auto", in any letter case, changes anything; any other value leaves
                    // the page's layout as it is.
                    if ("auto".equalsIgnoreCase(parts[2])) {
                        menu.enableAutoGrid(page);
                    }
                    break;
                }
            }
        }
    }
}
