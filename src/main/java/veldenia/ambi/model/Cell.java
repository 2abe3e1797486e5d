/*
 * Builds a tree of cells: a root holds unit cells and group cells, and groups can hold further
 * cells. The child list is locked only while it is read or changed. Methods that walk the tree
 * work on a copy, so recursion and network signals run outside the lock. Adding or removing a
 * child gives out group ids and tells the owning network through dispatchSignal and notifyChanged.
 * Lighting commands go to the gateway as a single group command when every direct unit's firmware
 * is new enough; otherwise the inherited per-unit behaviour is used. loadFromJson and toJson save
 * and restore the tree.
 */
package veldenia.ambi.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import veldenia.ambi.util.CasaLog;
import veldenia.ambi.util.UiUtils;
import veldenia.regent.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Cell extends FixtureComposite implements Positioned, ActionTarget {
    private final Domain domain;
    /**
     * Stays null for a cell built from a Domain alone; then loadChildren adds nothing, and setName
     * and setPosition change the field without sending any signal.
     */
    private Network2 network;
    private CellType cellType = CellType.CellTypeRoot;
    private Unit unit;
    private String name = "";
    /**
     * Guarded by synchronizing on the list itself; iterate only over copyChildren or
     * copyChildList.
     */
    private final ArrayList<Cell> children = new ArrayList<>();
    /**
     * Zero means no group; the root keeps 0, and groups get their id from
     * network.allocateControlId.
     */
    private int groupId;
    private int position;
    private Cell parent;

    public Cell(Network2 network, CellType type) {
        this.network = network;
        this.domain = network.getDomain();
        this.cellType = type;
    }

    public Cell(Unit unit) {
        this.unit = unit;
        this.network = unit.getOwner();
        this.domain = network.getDomain();
        this.cellType = CellType.CellTypeUnit;
    }

    public Cell(Domain domain) {
        this.domain = domain;
        this.cellType = CellType.CellTypeRoot;
    }

    private void setParent(Cell parent) {
        this.parent = parent;
    }

    private void loadChildren(JSONArray array) {
        // Each child starts as a unit cell and gets its real type from loadFromJson; a child whose
        // load returns false is dropped. For example, a unit entry whose device is unknown or has
        // no level control is left out.
        if (array != null && network != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject json = array.optJSONObject(i);
                if (json != null) {
                    Cell cell = new Cell(network, CellType.CellTypeUnit);
                    cell.setParent(this);
                    if (cell.loadFromJson(json)) {
                        synchronized (children) {
                            children.add(cell);
                        }
                    }
                }
            }

        }
    }

    private void removeChild(Cell cell, boolean notify) {
        boolean removed;
        boolean becameEmpty = false;
        synchronized (children) {
            // A null cell or a cell that is not a child is ignored, and no signal is sent.
            if (cell == null || !this.children.contains(cell)) {
                removed = false;
            } else {
                this.children.remove(cell);
                removed = true;
                // Only a group can become empty and remove itself; a root stays even with no
                // children.
                if (this.children.size() == 0 && this.cellType == CellType.CellTypeGroup) {
                    becameEmpty = true;
                }
            }
        }
        if (removed && notify) {
            this.network.dispatchSignal(EventType.cellWasRemoved, cell);
            // An empty group removes itself from its parent, which can empty and remove the parent
            // group in turn. After that, every unit of the network is asked to refresh for this
            // group.
            if (becameEmpty) {
                removeFromParent(true);
                for (Unit next : network.copyUnits()) {
                    next.refreshForGroup(this);
                }
            }
            network.notifyChanged();
        }
    }

    private void setGroupId(int groupId) {
        // Nothing changes and no notification is sent when the id is the same.
        if(this.groupId == groupId) {
            return;
        }

        CasaLog.info(this+" setGroupID name=" + this.name + " id=" + groupId);
        this.groupId = groupId;
        this.network.notifyChanged();

        // Only direct unit children take the new id; nested groups keep their own ids.
        for (Cell cell : this.copyChildren()) {
            if (cell.getCellType() == CellType.CellTypeUnit) {
                cell.getUnit().setGroup(groupId, true);
            }
        }
    }


    private List<Cell> copyChildren() {
        List<Cell> copy = null;
        synchronized (this.children) {
            copy = new ArrayList<Cell>(this.children);
        }
        return copy;
    }

    private JSONArray childrenToJson() {
        JSONArray array = new JSONArray();
        for (Cell cell : this.copyChildren()) {
            array.put(cell.toJson());
        }
        return array;
    }

    private boolean supportsGroupControl() {
        // Only group cells can be driven as a group. getUnits returns only the direct unit
        // children, so those are the units checked. An empty group passes, because the loop has
        // nothing to reject.
        if (cellType == CellType.CellTypeGroup) {
            List<Unit> units = getUnits();
            for (Unit unit: units) {
                // One unit below 0x1014 is enough to refuse group control; for example, units at
                // 0x1013 and 0x1020 fall back to per-unit commands through the superclass.
                if (unit.getFirmware() < 0x1014) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public Network2 getNetwork() {
        return this.network;
    }

    public Cell findByType(CellType cellType) {
        Cell cell = null;
        // Root and group cells are never returned themselves. Their children are searched depth
        // first, and the first match in child order wins.
        switch (this.cellType) {
            case CellTypeRoot:
            case CellTypeGroup:
                for (Cell next : this.copyChildren()) {
                    Cell byType = next.findByType(cellType);
                    cell = byType;
                    if (byType != null) {
                        break;
                    }
                }
                break;
            default:
                if (this.cellType == cellType) {
                    cell = this;
                    break;
                }
                break;
        }
        return cell;
    }

    public Cell findByUnit(Unit unit) {
        Cell cell = null;
        switch (this.cellType) {
            case CellTypeRoot:
            case CellTypeGroup:
                for (Cell next : this.copyChildren()) {
                    Cell byUnit = next.findByUnit(unit);
                    cell = byUnit;
                    if (byUnit != null) {
                        break;
                    }
                }
                break;
            default:
                // A cell matches by the same unit instance or by an equal device id, so a unit
                // object rebuilt for the same device is still found.
                if (this.unit == unit || (unit != null && this.unit != null && this.unit.getDeviceId() == unit.getDeviceId())) {
                    cell = this;
                    break;
                }
                break;
        }
        return cell;
    }

    @Override
    public String getLabel() {
        // Counts only the direct unit children, as returned by getUnits.
        return UiUtils.formatCount(domain.getCasa(), getUnits().size());
    }

    @Override
    public void setLevel(float level) {
        if (supportsGroupControl()) {
            network.getGatewayManager().setLevel(level, this);
        } else {
            super.setLevel(level);
        }
    }

    @Override
    public void setXy(float x, float y) {
        if (supportsGroupControl()) {
            network.getGatewayManager().setColorXY(x, y, this);
        } else {
            super.setXy(x, y);
        }
    }

    @Override
    public void setColorValue(int color) {
        if (supportsGroupControl()) {
            network.getGatewayManager().setColor(color, this);
        } else {
            super.setColorValue(color);
        }
    }

    @Override
    public void setPosition(int i, boolean notify) {
        // A position equal to the current one is ignored, so no signal is sent for it.
        if (this.position != i) {
            this.position = i;
            if (notify && this.network != null) {
                this.network.dispatchSignal(EventType.cellWasChanged, this);
                this.network.notifyChanged();
            }
        }
    }

    @Override
    public void restoreStartupLevel() {
        if (supportsGroupControl()) {
            network.getGatewayManager().restoreLastLevel(this);
        } else {
            super.restoreStartupLevel();
        }
    }

    @Override
    public void setBrightness(float level) {
        if (supportsGroupControl()) {
            network.getGatewayManager().setWhite(level, this);
        } else {
            super.setBrightness(level);
        }
    }

    @Override
    public void setTemperature(int kelvin) {
        if (supportsGroupControl()) {
            network.getGatewayManager().setTemperature(kelvin, this);
        } else {
            super.setTemperature(kelvin);
        }
    }

    public void appendChild(Cell cell, boolean notify) {
        if (cell != null) {
            // The new child gets the current child count as its position, which puts it at the
            // end: with 3 children it gets position 3. The position is set even if addChild then
            // finds the cell already present.
            cell.setPosition(childCount(), notify);
            addChild(cell, notify);
        }
    }

    public void setName(String str) {
        // A null name is ignored, and so is a name equal to the current one.
        if (str != null && !UiUtils.equal((Object) str, (Object) this.name)) {
            this.name = str;
            if (this.network != null) {
                this.network.dispatchSignal(EventType.cellWasChanged, this);
                this.network.notifyChanged();
            }
        }
    }

    public void removeFromParent(boolean notify) {
        if (this.parent != null) {
            this.parent.removeChild(this, notify);
        }
    }

    public void applyValue(int groupId, boolean notify) {
        // A root resets its own id and everything below it to 0. A group ignores the id passed in
        // and gives its children its own id, taking a new id the first time it has none. So nested
        // groups keep their own ids instead of taking their parent's.
        switch (this.cellType) {
            case CellTypeRoot:
                this.groupId = 0;
                for (Cell next : copyChildren()) {
                    next.applyValue(0, notify);
                }
                return;
            case CellTypeUnit:
                if (this.unit != null) {
                    this.unit.setGroup(groupId, notify);
                    return;
                }
                return;
            case CellTypeGroup:
                if (this.groupId == 0) {
                    this.groupId = this.network.allocateControlId();
                }
                for (Cell next2 : copyChildren()) {
                    next2.applyValue(this.groupId, notify);
                }
                return;
            default:
        }
    }

    public void addChild(Cell cell, boolean notify) {
        boolean added;
        synchronized (this.children) {
            // A child that is already in the list is not added again, and no signal is sent.
            if (cell != null && !this.children.contains(cell)) {
                cell.setParent(this);
                this.children.add(cell);
                added = true;
            } else {
                added = false;
            }
        }
        if (added) {
            // A group child always gets a newly allocated id, even if it had one. A unit child is
            // moved into this cell's group, which is 0 when this cell is the root.
            if (cell.getCellType() == CellType.CellTypeGroup) {
                cell.setGroupId(this.network.allocateControlId());
            } else if (cell.getCellType() == CellType.CellTypeUnit) {
                cell.getUnit().setGroup(this.groupId, true);
            }
            if (notify) {
                this.network.dispatchSignal(EventType.cellWasAdded, cell);
                this.network.notifyChanged();
            }
        }
    }

    public boolean loadFromJson(JSONObject json) {
        // Type and position are read for every kind of cell. The old children are cleared before
        // anything type-specific is loaded.
        cellType = CellType.fromIndex(json.optInt("type"));
        position = json.optInt("position");
        synchronized (children) {
            children.clear();
        }
        switch (cellType) {
            case CellTypeRoot:
            case CellTypeGroup:
                // Only groups store a group id; the root reads only a name and its children.
                if (cellType == CellType.CellTypeGroup) {
                    groupId = json.optInt("groupID");
                }
                name = json.optString("name", "");
                loadChildren(json.optJSONArray("cells"));
                return true;
            case CellTypeUnit:
                // A unit cell is kept only if the network knows the device id and that unit has
                // level control; otherwise the caller drops it.
                unit = network.findUnitById(json.optInt("unit"));
                if (unit != null && unit.hasLevelControl()) {
                    return true;
                }
                return false;
            default:
                return true;
        }
    }

    public boolean isPlaceholder() {
        return false;
    }

    @Override
    public Bitmap getImage() {
        if (cellType == CellType.CellTypeGroup) {
            // Only group cells have an image, and it is decoded again on every call.
            return BitmapFactory.decodeResource(UiUtils.getResources((androidx.appcompat.app.AppCompatActivity) domain.getCasa()), R.drawable.icon_group);
        }
        return null;
    }

    public Cell findGroupById(int n) {
        // Only direct children are searched, and ids of 0 or less never match, since 0 means no
        // group.
        if (n > 0) {
            for (Cell child : this.copyChildren()) {
                if (child.getCellType() != CellType.CellTypeGroup) {
                    continue;
                }
                if (n != child.getGroupId()) {
                    continue;
                }
                return child;
            }
        }
        return null;
    }

    @Override
    public void setTertiaryLevel(float level) {
        // Unlike the other setters, this always goes through the gateway without checking
        // firmware.
        network.getGatewayManager().setWhiteColorBalance(level, this);
    }

    @Override
    public int getType() {
        return 0;
    }

    @Override
    public void setAuxLevel(float level) {
        if (supportsGroupControl()) {
            network.getGatewayManager().setVertical(level, this);
        } else {
            super.setAuxLevel(level);
        }
    }

    @Override
    public List<Unit> getUnits() {
        List<Unit> list;
        // A unit cell returns itself as a one-element list. Other cells return only their direct
        // unit children, without nested groups.
        if (cellType == CellType.CellTypeUnit && unit != null) {
            list = new ArrayList<Unit>();
            list.add(unit);
        } else {
            list = collectUnitsDirect();
        }
        return list;
    }

    @Override
    public void reset() {
        network.getGatewayManager().resumeAutomation(this);
    }

    /**
     * Recurses into every child without a unit, so nested groups are included. The units come in
     * position order, as the group page lists them.
     */
    public List<Unit> collectUnits() {
        ArrayList<Unit> arrayList = new ArrayList<Unit>();
        for (Cell next : copyChildList()) {
            Unit unit = next.getUnit();
            if (unit != null) {
                arrayList.add(unit);
            } else {
                arrayList.addAll(next.collectUnits());
            }
        }
        return arrayList;
    }

    @Override
    public String name() {
        return this.name;
    }

    public List<Cell> copyChildList() {
        return (List<Cell>) UiUtils.copyOf(copyChildren());
    }

    public int childCount() {
        int size;
        synchronized (this.children) {
            size = this.children.size();
        }
        return size;
    }

    @Override
    public int position() {
        return this.position;
    }

    public Unit getUnit() {
        return this.unit;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // The type is written as the enum ordinal, which loadFromJson passes to
            // CellType.fromIndex.
            json.put("type", this.cellType.ordinal());
            json.put("position", this.position);
            // A unit cell writes only its type, position and device id. A group adds its name, id
            // and children, and the root adds only its children. Any other type writes just type
            // and position.
            switch (this.cellType) {
                case CellTypeRoot:
                    break;
                case CellTypeUnit:
                    json.put("unit", this.unit.getDeviceId());
                    return json;
                case CellTypeGroup:
                    json.put("name", this.name);
                    json.put("groupID", this.groupId);
                    break;
                default:
                    return json;
            }
            json.put("cells", childrenToJson());
        } catch (JSONException e) {
            CasaLog.error("export " + this + " failed " + e, e);
        }

        return json;
    }

    public int getGroupId() {
        return this.groupId;
    }

    /**
     * Only direct children are checked; nested groups inside those groups are not included.
     */
    public List<Cell> getGroupChildren() {
        ArrayList<Cell> arrayList = new ArrayList<Cell>();
        for (Cell next : copyChildList()) {
            if (next.getCellType() == CellType.CellTypeGroup) {
                arrayList.add(next);
            }
        }
        return arrayList;
    }

    public Cell getParent() {
        return this.parent;
    }

    @Override
    public String toString() {

        switch (this.cellType) {
            case CellTypeRoot: {
                return "RootCell";
            }
            case CellTypeUnit: {
                return "UnitCell p=" + this.position + " u=" + this.unit.getDeviceId() + "@" + this.unit.getGroupId();
            }
            case CellTypeAllUnits: {
                return "AllUnitsCell";
            }
            case CellTypeNearbyUnits: {
                return "NearByUnitsCell";
            }
            case CellTypeGroup: {
                return "GroupCell p=" + this.position + " id=" + this.groupId + " n=" + this.name + " c=" + this.copyChildren();
            }
            default: {
                return "RootCell";
            }
        }
    }

    public CellType getCellType() {
        return cellType;
    }

    public List<Unit> collectUnitsDirect() {
        ArrayList<Unit> units = new ArrayList<>();
        // Only root and group cells have unit children to collect; any other type gives an empty
        // list.
        if (cellType == CellType.CellTypeGroup || cellType == CellType.CellTypeRoot) {
            for (Cell cell : copyChildList()) {
                if (cell.getCellType() == CellType.CellTypeUnit) {
                    units.add(cell.getUnit());
                }
            }
        }
        return units;
    }
}
