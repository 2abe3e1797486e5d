/*
 * Contract implemented by the gateways and by GatewayManager. It covers lifecycle calls, per-cell
 * light commands where a null cell means all units, batched pending updates and a unit listing.
 * GatewayManager passes most of these calls on to each registered implementation and combines the
 * isOnline and getUnits results.
 */
package veldenia.ambi.connection;

import veldenia.ambi.model.Cell;
import veldenia.ambi.model.Scene2;
import veldenia.ambi.model.Unit;

import java.util.List;

/**
 * Liste von Schnittstellen für Steuerungs- und Verbindungs-Callbacks.
 */
public interface ConnectionCallbacks {

    void onAuthenticate();

    void connect();

    void reset();

    void onDisconnect();

    void applyLevels(float level, float color, float aux, Unit unit);

    void setTemperature(final int level, Cell cell);

    void restoreLastLevel(Cell cell);

    void setWhite(float level, Cell cell);

    void setLevel(float level, Cell cell);

    void setVertical(float level, Cell cell);

    void setWhiteColorBalance(float level, Cell cell);

    void setColor(int color, Cell cell);

    void setColorXY(float x, float y, Cell cell);

    void setLevelScene(float level, Scene2 scene);

    void onReset();

    void clearOverheat(Unit network);

    void onIdle();

    boolean isOnline();

    void onPendingUpdates(final List<ConnectionBase.PendingUpdate> drainPendingUpdates);

    List<Unit> getUnits();

}
