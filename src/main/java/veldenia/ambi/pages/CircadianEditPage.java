package veldenia.ambi.pages;

import veldenia.ambi.model.CircadianProfile;
import veldenia.ambi.model.Graph;
import veldenia.ambi.model.Network2;
import veldenia.ambi.model.ValueFormat;
import veldenia.regent.R;

/**
 * Curve editor of one circadian profile: the hours of the day across, the colour temperature up.
 * Done writes the edited curve back into the profile, which saves the network.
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
    }

    /**
     * Runs after Done. The curve was edited in place in the profile's own graph; setting it again
     * bumps the profile's revision, which saves the network.
     */
    void refreshView() {
        graphEditor.setGraph(graph);
    }

    void saveProfile() {
        network.notifyChanged();
    }

    @Override
    public String toString() {
        return "CircadianEditPage: ";
    }
}
