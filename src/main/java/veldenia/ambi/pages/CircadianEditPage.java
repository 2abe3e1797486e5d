package veldenia.ambi.pages;

import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import veldenia.ambi.model.CircadianProfile;
import veldenia.ambi.model.Graph;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.ValueFormat;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

/**
 * Curve editor of one circadian profile: the hours of the day across, the colour temperature up.
 * Done writes the edited curve back into the profile, which saves the network. The bar's name
 * button renames the profile or saves a named copy; a profile without a name asks it at once.
 */
public class CircadianEditPage extends GraphPage {
    Network2 network;
    /**
     * The profile whose curve is edited.
     */
    CircadianProfile graphEditor;
    Graph graph;

    public void setProfile(Network2 network, CircadianProfile profile) {
        this.network = network;
        this.graphEditor = profile;
        this.graph = profile.getGraph();
        // Hours 0 to 24, labelled every 4 hours; colour temperatures in the 50 K steps the
        // profile stores.
        ValueFormat hours = new HoursMinutesFormatter(this);
        hours.name = getCasa().getString(R.string.time_hhmm);
        hours.maxValue = 24;
        hours.precision = 7;
        ValueFormat kelvin = new RoundedStepFormatter(this);
        kelvin.name = getCasa().getString(R.string.control_temperature);
        kelvin.pattern = "%.0f K";
        kelvin.minValue = 2700;
        kelvin.maxValue = 6500;
        setData(profile.name(), graph, hours, kelvin, new GraphEditListener(this), null, false);
        if (profile.name() == null) {
            showNameDialog();
        }
    }

    /**
     * OK renames the profile; Save as copy, offered once it has a name, adds a copy under the
     * name given.
     */
    void showNameDialog() {
        View view = getCasa().getLayoutInflater().inflate(R.layout.dialog_scene_name, null);
        EditText name = view.findViewById(R.id.scene_name);
        name.setText(graphEditor.name());
        AlertDialog.Builder builder = UiUtils.createDialog(getCasa(), R.string.control_enterName, null, -1, null,
                R.string.btn_ok, new NameSaveListener(this, name, true, graphEditor), R.string.btn_cancel, null);
        if (graphEditor.name() != null) {
            builder.setNeutralButton(R.string.event_copy, new NameSaveListener(this, name, false, graphEditor));
        }
        UiUtils.showDialog(getCasa(), "ProfileName", builder.setView(view), true);
    }

    /**
     * Runs after Done. The curve was edited in place in the profile's own graph; setting it again
     * bumps the profile's revision, which saves the network.
     */
    void refreshView() {
        graphEditor.setGraph(graph);
    }

    /**
     * Saves the network after a name was given; the bar shows the profile's name again.
     */
    void saveProfile() {
        network.notifyChanged();
        UiUtils.refreshPage(this);
    }

    @Override
    public boolean updateNavigation(boolean manual) {
        boolean ok = super.updateNavigation(manual);
        PageActionBar bar = getActionBarHelper();
        if (ok && bar != null) {
            bar.setLeftIcon("", "cancel", UiUtils.getDrawable(getCasa(), R.drawable.icon_close), this, true);
            bar.setLeftSecondIcon("", "name", UiUtils.getDrawable(getCasa(), R.drawable.icon_name), this, true);
            bar.setTitleText(graphEditor.name());
        }
        return ok;
    }

    @Override
    public void onClick(View view) {
        if (view.getTag() == "name") {
            showNameDialog();
        } else {
            super.onClick(view);
        }
    }

    @Override
    public String toString() {
        return "CircadianEditPage: ";
    }
}
