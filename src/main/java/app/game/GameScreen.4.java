package app.game;

import app.battle.Facility;
import app.battle.Factor;
import app.battle.Horse;
import app.battle.Horse2;
import app.battle.Horse3;
import app.battle.Stage;
import java.util.Vector;
import kairo.android.util.Curve;
import app.game.GameState;
import app.state.GeometryUtils;
import unit.Unit;
import unit.map.MapObject;
import app.map.Tile;

/**
 * Screen that owns the game clock: advanceTime moves time forward and fires every timed rule that
 * depends on it.
 */
public final class GameScreen extends BaseScreen {

    public static boolean clockChanged = false;
    public boolean saveRequested;
    private boolean animating;
    private int debugStage;
    public int dayTick;
    public int lowFundsCount;
    public int cursorX;
    public int[] slots = new int[4];

    /**
     * Captures the old calendar before mutating ints[3]. Every "prevX < N && N <= X" test below
     * relies on these snapshots to fire once when a boundary is crossed.
     */
    private void advanceTime(int seconds) {
        // This holds the seconds-into-day counter (ints[3]), not a weekday number.
        int prevDayOfWeek = this.state.vars.ints[3];
        int prevDayIndex = this.state.getTime();
        int[] timeVars = this.state.vars.ints;
        int prevYear = this.state.vars.ints[0];
        int prevMonth = this.state.vars.ints[1];
        int prevWeek = this.state.vars.ints[2];
        int prevHour = this.state.getHour();
        int prevMinute = this.state.getMinute();

        this.state.vars.ints[3] = this.state.vars.ints[3] + seconds;

        // Roll the clock over into weeks, months and years.
        while (this.state.vars.ints[3] >= 86400) {
            // Each 86400-second rollover advances ints[2]. Four of those advance the month ints[1]
            // (0..11), and twelve months advance the year ints[0].
            this.state.vars.ints[2] = this.state.vars.ints[2] + 1;
            this.state.vars.ints[3] = this.state.vars.ints[3] - 86400;
            // A wait tick is spent per rollover only by racers in state 1 that are not in either
            // entry slot (ints[19], ints[20]).
            for (int i = 0; i < this.state.raceHorses.length; i++) {
                Horse2 racer = this.state.raceHorses[i];
                if (racer.index != this.state.vars.ints[20] && racer.index != this.state.vars.ints[19] && racer.state == 1 && racer.waitTicks > 0) {
                    racer.waitTicks = racer.waitTicks - 1;
                }
            }
            if (this.state.vars.ints[2] >= 4) {
                this.state.vars.ints[2] = 0;
                this.state.vars.ints[1] = this.state.vars.ints[1] + 1;

                for (int j = 0; j < this.state.horses.size(); j++) {
                    Horse3 h3 = (Horse3) this.state.horses.elementAt(j);
                    if (h3.status == 2 && !h3.pregnant) {
                        int adjustment;
                        if (h3.conditionRising) {
                            adjustment = 20;
                            Unit unit = this.state.getUnitFor(h3);
                            if (unit != null && unit.attackFrame == null) {
                                // A horse with a unit that has no attackFrame gains only half the
                                // rising amount.
                                adjustment = 10;
                            }
                        } else {
                            adjustment = -20;
                        }
                        // Runs once per month for status-2 horses that are not pregnant. The phase
                        // steps 0..7 and then flips direction, and stats[10] is clamped to 0..100.
                        int delta = adjustment * GeometryUtils.wrappedPosition(25, 100, 7, h3.conditionStep) / 100;
                        h3.stats[10] = GameState.clamp(delta + h3.stats[10], 0, 100);
                        h3.conditionStep = h3.conditionStep + 1;
                        if (h3.conditionStep >= 8) {
                            h3.conditionStep = 0;
                            h3.conditionRising = !h3.conditionRising;
                        }
                    }
                }

                if (this.state.vars.ints[1] >= 12) {
                    this.state.vars.ints[1] = 0;
                    this.state.vars.ints[0] = this.state.vars.ints[0] + 1;
                }
            }
        }

        // getTime in hours dropping below the pre-step value means the clock wrapped back, and
        // that is what requests a save.
        int prevHourCount = GameState.toTime(prevWeek, prevDayOfWeek) / 3600;
        if (this.state.getTime() / 3600 < prevHourCount) {
            saveRequested = true;
        }
        int[] v = this.state.vars.ints;
        int[] hourInDay = this.state.vars.ints;
        if (prevHour != this.state.getHour()) {
            // Countdowns for effects[2..5]. They are set and then decremented in the same call, so
            // a value of 40 clears its effect on the 40th call, counting this one.
            this.state.vars.ints[24] = 40;
        }
        // This and the other hour tests fire only when the hour rises across the mark within one
        // step. A step that wraps past midnight lowers getHour and does not fire them.
        if (prevHour < 9 && 9 <= this.state.getHour()) {
            this.state.vars.ints[25] = 80;
        }
        if (prevMonth != this.state.vars.ints[1]) {
            this.state.vars.ints[26] = 120;
            if (this.state.vars.ints[1] % 3 == 0) {
                this.state.vars.ints[27] = 160;
            }
        }
        if (this.state.vars.ints[24] > 0) {
            this.state.vars.ints[24] = this.state.vars.ints[24] - 1;
            if (this.state.vars.ints[24] <= 0) {
                this.state.effects[2] = 0;
            }
        }
        if (this.state.vars.ints[25] > 0) {
            this.state.vars.ints[25] = this.state.vars.ints[25] - 1;
            if (this.state.vars.ints[25] <= 0) {
                this.state.effects[3] = 0;
            }
        }
        if (this.state.vars.ints[26] > 0) {
            this.state.vars.ints[26] = this.state.vars.ints[26] - 1;
            if (this.state.vars.ints[26] <= 0) {
                this.state.effects[4] = 0;
            }
        }
        if (this.state.vars.ints[27] > 0) {
            this.state.vars.ints[27] = this.state.vars.ints[27] - 1;
            if (this.state.vars.ints[27] <= 0) {
                this.state.effects[5] = 0;
            }
        }
        if (!this.state.hasFlag(104)) {
            // Counts calls spent below 30000 in funds; reaching 30000 resets the count. From the
            // 80th such call onward, event 104 is added for as long as flag 104 is unset.
            if (this.state.vars.longs[0] < 30000L) {
                lowFundsCount++;
                if (lowFundsCount >= 80) {
                    this.state.addEvent(104, null, new int[] { 100000 });
                    this.state.addMessage(0, format("臨時収入 <co=000080><0></co>を入手しました", formatMoney(100000L)));
                }
            }
            else {
                lowFundsCount = 0;
            }
        }
        if (this.state.vars.ints[36] != -1) {
            // The elapsed time ints[37] is capped at the target ints[38]. Setting ints[36] to -1
            // makes command 44 post only once per factor.
            this.state.vars.ints[37] = GameState.min(this.state.vars.ints[37] + seconds, this.state.vars.ints[38]);
            if (this.state.vars.ints[37] >= this.state.vars.ints[38]) {
                Factor factor = this.state.factors[this.state.vars.ints[36]];
                Vector horses = this.state.getHorsesOf(factor);
                this.state.setFlag(134, factor.name + "\t" + horses.size());
                Command command = new Command(44);
                command.items = horses;
                postCommand(command);
                this.state.vars.ints[36] = -1;
            }
        }
        boolean prevNight = GameState.isNightAt(prevDayIndex);
        if (prevNight != GameState.isNightAt(this.state.getTime())) {
            resetCursor();
            dayTick = 0;
        }

        if (prevMonth != this.state.vars.ints[1]) {
            for (int m = 0; m < this.state.statCounters[0].length; m++) {
                for (int month = 0; month < this.state.statCounters[0][m].length; month++) {
                    this.state.statCounters[0][m][month] = 0L;
                }
            }
            this.state.vars.ints[15] = this.state.vars.ints[15] + 1;
            this.state.resetCounters(4);
            // Owned upkeep and facility upkeep are charged under separate categories (2 and 4),
            // but the message shows their sum.
            int ownedMaintenance = this.state.getUpkeep();
            int facilityMaintenance = this.state.getOtherUpkeep();
            int maintenance = ownedMaintenance + facilityMaintenance;
            if (maintenance > 0) {
                this.state.payFunds(ownedMaintenance, 2);
                this.state.payFunds(facilityMaintenance, 4);
                this.state.addMessage(0, format("維持費が <0> ひかれました", formatMoney((long) maintenance)));
            }
        }
        // From month 3 onward, ints[45] resets from 1 to 0 at each 20:00 crossing.
        if (this.state.vars.ints[45] == 1 && prevHour < 20 && 20 <= this.state.getHour() && 3 <= this.state.vars.ints[1]) {
            this.state.vars.ints[45] = 0;
        }

        if (prevYear != this.state.vars.ints[0]) {
            for (int y = 0; y < this.state.statCounters[1].length; y++) {
                for (int year = 0; year < this.state.statCounters[1][y].length; year++) {
                    this.state.statCounters[1][y][year] = 0L;
                }
            }

            boolean retired = false;
            boolean aged = false;
            for (int i = 0; i < this.state.horses.size(); i++) {
                Horse3 h3 = (Horse3) this.state.horses.elementAt(i);
                // Every horse's rival records reset each year, whatever its status.
                GeometryUtils.fill(h3.rivalRecords, 0);
                if (h3.status == 2 || h3.status == 3) {
                    h3.age++;
                    aged = true;
                    if (h3.status == 2) {
                        if (h3.age == 3 && !this.state.hasFlag(227)) {
                            this.state.setFlag(227, h3.name);
                        }
                        if (h3.age == 10 && !this.state.hasFlag(228)) {
                            this.state.setFlag(228, h3.name);
                        }
                    }
                    if (h3.age >= 20) {
                        // Only horses aged 20 or more can retire. The curve's input starts at 0 at
                        // age 20.
                        int chance = Curve.interpolate(0, 100, 20, h3.age - 20, 0);
                        // Only one horse a year, unless the chance is certain.
                        if ((chance == 100 || !retired) && GeometryUtils.randomInt(100) < chance) {
                            h3.setStatus(3);
                            retired = true;
                        }
                    }
                }
            }

            if (aged) {
                this.state.addMessage(null, 0, "お馬達の年齢が上がりました");
            }
            for (int s = 0; s < this.state.stages.length; s++) {
                this.state.stages[s].locked = false;
            }
            this.state.vars.ints[73] = 0;
        }

        if (!this.state.hasFlag(214) && this.state.vars.ints[1] == 0 && prevHour < 7 && 7 <= this.state.getHour()) {
            for (int h = 0; h < this.state.horses.size(); h++) {
                Horse3 h3 = (Horse3) this.state.horses.elementAt(h);
                if (h3.status == 2 && h3.age >= 4) {
                    this.state.setFlag(214, h3.name + "\t" + h3.age);
                    break;
                }
            }
        }
        if (!this.state.hasFlag(215) && this.state.vars.ints[1] == 0 && prevHour < 6 && 6 <= this.state.getHour()) {
            for (int h = 0; h < this.state.horses.size(); h++) {
                Horse3 h3 = (Horse3) this.state.horses.elementAt(h);
                if (h3.status == 2 && h3.age == 3) {
                    this.state.setFlag(215, h3.name + "\t" + h3.age);
                    break;
                }
            }
        }

        // This runs after the ageing loop above, so age == 3 here means the horse just turned
        // three. Its trained stats are scaled to 70% with truncation, for example 55 becomes 38.
        if (prevYear != this.state.vars.ints[0]) {
            for (int h = 0; h < this.state.horses.size(); h++) {
                Horse3 h3 = (Horse3) this.state.horses.elementAt(h);
                if (h3.status == 2 && h3.age == 3) {
                    for (int i = 0; i < Horse3.trainedStatIds.length; i++) {
                        int statId = Horse3.trainedStatIds[i];
                        h3.currentStats[statId] = h3.currentStats[statId] * 70 / 100;
                    }
                    this.state.addMessage(null, 0, format("<co=60,100,200><0></co>が三歳馬になりました", h3.name));
                }
            }
        }

        if (prevHour != this.state.getHour()) {
            // clockChanged is static and shared by every instance. This method only ever sets it.
            clockChanged = true;
        }

        if (prevHour < 14 && 14 <= this.state.getHour() && this.state.vars.ints[1] == 1 && !this.state.hasFlag(243) && this.state.vars.ints[59] > 0) {
            for (int i = 0; i < this.state.stages.length; i++) {
                this.state.stages[i].complete();
            }
            this.state.setFlag(243);
            postCommand(new Command(77));
        }

        if (prevHour < 10 && 10 <= this.state.getHour() && this.state.vars.ints[1] == 2 && this.state.stages[0].progress == 1) {
            int[] filled = new int[this.state.stages.length];
            // A horse matching several stages is marked once, so flag 246 holds a count of
            // distinct horses.
            boolean[] trained = new boolean[this.state.horses.size()];

            for (int currentStage = 0; currentStage < this.state.stages.length; currentStage++) {
                Stage s = this.state.stages[currentStage];
                for (int i = 0; i < this.state.horses.size(); i++) {
                    Horse3 h3 = (Horse3) this.state.horses.elementAt(i);
                    if (h3.status == 2 && s.tasks[0].matches(h3)) {
                        filled[currentStage]++;
                        trained[i] = true;
                    }
                }
            }

            // Only stages 0 and 1 count toward num3, so the flag below is 257 when one of them has
            // a match and 258 when both do.
            int num3 = 0;
            if (filled[0] > 0) {
                num3 = 1;
            }
            if (filled[1] > 0) {
                num3++;
            }

            if (num3 == 0) {
                this.state.setFlag(245);
            } else {
                int num4 = 0;
                for (int i = 0; i < trained.length; i++) {
                    if (trained[i]) {
                        num4++;
                    }
                }
                this.state.setFlag(246, String.valueOf(num4));
                String str = "";
                // Every stage with at least one matching horse is locked, including stages beyond
                // the first two.
                for (int i = 0; i < filled.length; i++) {
                    if (filled[i] > 0) {
                        Stage s2 = this.state.stages[i];
                        s2.locked = true;
                        if (str.length() > 0) {
                            str = str + "\t";
                        }
                        str = str + s2.name;
                    }
                }
                GameState ae3 = this.state;
                num3 += 257;
                ae3.setFlag(num3 - 1, str);
            }
        }

        if (prevHour < 18 && 18 <= this.state.getHour() && this.state.vars.ints[19] == -1) {
            boolean hasPending = false;
            int i = 0;
            while (true) {
                Stage lock;
                if (i < this.state.stages.length) {
                    lock = this.state.stages[i];
                    // The first task's day index is one-based against the zero-based month in
                    // ints[1].
                    if (lock.locked && lock.tasks[0].getDayIndex() - 1 == this.state.vars.ints[1]) {
                        hasPending = true;
                        break;
                    }
                    i++;
                } else {
                    break;
                }
            }

            if (hasPending) {
                this.state.setFlag(261);
            }
        }

        // Month 11, 8:15 — award resolution.
        if (this.state.getHour() == 8 && prevMinute < 15 && 15 <= this.state.getMinute() && this.state.vars.ints[1] + 1 == 11) {
            Stage lockedStage = null;
            for (int i = 0; i < this.state.stages.length; i++) {
                if (this.state.stages[i].locked) {
                    lockedStage = this.state.stages[i];
                    break;
                }
            }

            if (lockedStage != null && this.state.vars.ints[73] > 0) {
                int bestContribution = 0;
                Horse3 bestHorse = null;
                for (int i = 0; i < this.state.horses.size(); i++) {
                    Horse3 h3 = (Horse3) this.state.horses.elementAt(i);
                    int contribution = h3.countCrowns(lockedStage);
                    // The strict comparison keeps the first horse found when horses tie on crowns.
                    if (bestContribution < contribution) {
                        bestContribution = contribution;
                        bestHorse = h3;
                    }
                }

                this.state.setFlag(266, lockedStage.name);

                if (bestContribution == 0) {
                    this.state.setFlag(248, lockedStage.name);
                }
                else if (bestContribution < 3) {
                    String award = "";
                    if (bestContribution == 1) {
                        award = localize("一冠");
                    }
                    else if (bestContribution == 2) {
                        award = localize("二冠");
                    }
                    this.state.setFlag(249, bestHorse.name + "\t" + award);
                }
                else if (bestContribution == 3) {
                    bestHorse.wonTitles[lockedStage.tier] = true;
                    bestHorse.earnings += (long) lockedStage.category;
                    // Integer division rounds the bonus down to a multiple of 100. For example, a
                    // category of 100000 gives 33333, then 33300.
                    bestHorse.bonus += lockedStage.category / 3 / 100 * 100;
                    this.state.setFlag(250, bestHorse.name + "\t" + lockedStage.name);
                    this.state.addEvent(267, formatMoney((long) lockedStage.category) + "\t" + lockedStage.size, new int[] { lockedStage.category, lockedStage.size });

                    for (int r = 0; r < lockedStage.requirements.length; r++) {
                        Facility facility = this.state.items[lockedStage.requirements[r][0]];
                        String text = "";
                        if (lockedStage.requirements[r][1] > 1) {
                            text = format("副賞『<co=0000C8><0></co>』<1>個獲得", facility.title + "\t" + lockedStage.requirements[r][1]);
                        }
                        else {
                            text = format("副賞『<co=0000C8><0></co>』獲得", facility.title + "\t" + lockedStage.requirements[r][1]);
                        }
                        this.state.addMessage(new int[] { 22, lockedStage.requirements[r][0], lockedStage.requirements[r][1] }, 3, text);
                    }

                    this.state.addPersonalEvent(lockedStage.rewards, true, lockedStage.name + "\t" + bestHorse.name, null, 0);
                    lockedStage.attempts++;
                    this.state.setFlag(268, bestHorse.name);

                    if (lockedStage.tier == 0 && !this.state.hasFlag(262)) {
                        this.state.setFlag(262, bestHorse.name);
                    }
                    if (lockedStage.tier == 1 && !this.state.hasFlag(263)) {
                        this.state.setFlag(263, bestHorse.name);
                    }
                }
            }

            // Locks and ints[73] are cleared whether or not an award was given. The yearly
            // rollover also clears them.
            for (int i = 0; i < this.state.stages.length; i++) {
                this.state.stages[i].locked = false;
            }
            this.state.vars.ints[73] = 0;
        }

        if (prevHour < 12 && 12 <= this.state.getHour() && !this.state.hasFlag(222) && this.state.vars.ints[68] != -1) {
            // ints[68] holds the horse index recorded when a foal event fired. It is used once and
            // then reset to -1.
            Horse3 h3 = (Horse3) this.state.horses.elementAt(this.state.vars.ints[68]);
            if (h3.status == 2) {
                this.state.setFlag(222, h3.name);
            }
            this.state.vars.ints[68] = -1;
        }

        if (prevHour < 12 && 13 <= this.state.getHour() && !this.state.hasFlag(169)) {
            for (int i = 0; i < this.state.horses.size(); i++) {
                Horse3 h3 = (Horse3) this.state.horses.elementAt(i);
                if (h3.status == 2 && (h3.grade == 1 || h3.grade == 2)) {
                    this.state.setFlag(169, h3.name + "\t" + localize(Horse3.gradeNames[h3.grade] + " ").trim());
                    break;
                }
            }
        }

        if (!this.state.hasFlag(137) && this.state.getIdleCount() > 0 && 9 <= prevHour && prevHour < 16 && this.state.getFullCount() > 0) {
            this.state.setFlag(137);
            this.state.vars.ints[6] = this.state.vars.ints[6] | 2048;
        }

        int minuteOfHour = this.state.getTime() / 60 % 60;

        // At each :15 and :45 crossing, an idle board (variant 0) opens only when no race or
        // training is running and no unit stands on one of its tiles. Boards in variants 1 and 2
        // reset to 0 during a race.
        if (prevMinute < 15 && 15 <= minuteOfHour || prevMinute < 45 && 45 <= minuteOfHour) {
            for (int m = 0; m < this.state.board.unitLists[70].size(); m++) {
                MapObject board = (MapObject) this.state.board.unitLists[70].elementAt(m);
                if (board.variant == 0) {
                    if (!this.state.isRacing()) {
                        boolean canActivate;
                        if (this.state.getTrainingCount() == 0) {
                            canActivate = true;
                        }
                        else {
                            canActivate = false;
                        }
                        if (canActivate) {
                            for (int u = 0; u < this.state.units.size(); u++) {
                                Tile anchor = ((Unit) this.state.units.elementAt(u)).getTerrain();
                                if (anchor != null && anchor.getGroup() == board) {
                                    canActivate = false;
                                    break;
                                }
                            }
                            if (canActivate) {
                                board.activate(1);
                            }
                        }
                    }
                }
                else if (board.variant == 1 || board.variant == 2) {
                    if (this.state.isRacing()) {
                        board.activate(0);
                    }
                }
            }
        }

        // Every call, a board switches between variants 1 and 2 depending on whether a unit in
        // lanes[1] or lanes[0] sits on its anchor row.
        for (int groupIdx = 0; groupIdx < this.state.board.unitLists[70].size(); groupIdx++) {
            MapObject markedA = (MapObject) this.state.board.unitLists[70].elementAt(groupIdx);
            if (markedA.variant != 0) {
                int foundInLane1 = 0;
                for (int u = 0; u < this.state.lanes[1].size(); u++) {
                    Tile anchorA = ((Unit) this.state.lanes[1].elementAt(u)).getTerrain();
                    if (anchorA != null && anchorA.getGroup() == markedA && anchorA.row == markedA.anchor.row) {
                        foundInLane1 = 1;
                        break;
                    }
                }
                if (foundInLane1 == 0) {
                    for (int u = 0; u < this.state.lanes[0].size(); u++) {
                        Tile anchorA = ((Unit) this.state.lanes[0].elementAt(u)).getTerrain();
                        if (anchorA != null && anchorA.getGroup() == markedA && anchorA.row == markedA.anchor.row) {
                            foundInLane1 = 1;
                            break;
                        }
                    }
                }
                if (markedA.variant == 1 && foundInLane1 != 0) {
                    markedA.activate(2);
                }
                else if (markedA.variant == 2 && foundInLane1 == 0) {
                    markedA.activate(1);
                }
            }
        }

        if (prevHour != this.state.getHour()) {
            for (int h = 0; h < this.state.horses.size(); h++) {
                Horse3 h3 = (Horse3) this.state.horses.elementAt(h);
                if (h3.status == 2) {
                    boolean idle = false;
                    Unit unit2 = this.state.getUnitFor(h3);
                    if (unit2 != null && unit2.attackFrame == null) {
                        idle = true;
                    }

                    if (h3.stats[1] > 0 && !idle) {
                        // gaugeX builds up the hourly share of the daily rate, applies only the
                        // whole part and keeps the fraction. For example, a rate of 30 adds 1.25
                        // per hour: 1 is taken now and 0.25 carries over, so 5 is taken over 4
                        // hours.
                        int i = (int) (h3.gaugeX += h3.getDrainRate() / 24.0F);
                        if (i > 0) {
                            int[] satisfaction = h3.stats;
                            satisfaction[1] = GameState.max(satisfaction[1] - i, 0);
                        }
                        h3.gaugeX -= i;
                    }
                    if (idle) {
                        // In the idle branch the gauge runs negative. The cast truncates toward
                        // zero, so the negative fraction carries over the same way.
                        int i = (int) (h3.gaugeX -= Horse3.getRate(5) / 24.0F);
                        if (i < 0) {
                            h3.addStat(1, -i);
                        }
                        h3.gaugeX -= i;
                    }
                    if (h3.grade != 0) {
                        int i = (int) (h3.gaugeY += h3.getGradeRate() / 24.0F);
                        if (i > 0) {
                            h3.addStat(12, -i);
                        }
                        h3.gaugeY -= i;
                    }
                    // Flag 188 records the first horse whose stats[1] reaches 70% of its maximum.
                    if (!this.state.hasFlag(188) && h3.stats[1] >= h3.getMaxStat(1) * 70 / 100) {
                        this.state.setFlag(188, h3.name);
                    }
                }
            }
        }

        if (!this.state.hasFlag(150) && this.state.getHour() == 4 && prevMinute < 30 && 30 <= this.state.getMinute() && this.state.getPlanCount() > 0) {
            this.state.vars.ints[51] = this.state.vars.ints[51] + 1;
            // ints[51] counts the 4:30 crossings while plans exist. From the second crossing on,
            // the first phase-2 owned horse with an active attackFrame is recorded in ints[8].
            if (this.state.vars.ints[51] >= 2) {
                for (int h = 0; h < this.state.ownedHorses.length; h++) {
                    Horse h2 = this.state.ownedHorses[h];
                    if (h2.phase == 2) {
                        Unit actor = this.state.getUnitById(h2.index);
                        if (actor != null && actor.attackFrame != null) {
                            this.state.vars.ints[8] = h2.index;
                            this.state.setFlag(150);
                            break;
                        }
                    }
                }
            }
        }

        // The cooldown is decremented before the loop below, so a value of 60 set there is seen as
        // 59 on the next call. This allows at most one birth event per 60 calls.
        if (this.state.vars.ints[33] > 0) {
            this.state.vars.ints[33] = this.state.vars.ints[33] - 1;
        }

        for (int h = 0; h < this.state.horses.size(); h++) {
            Horse3 h3 = (Horse3) this.state.horses.elementAt(h);
            if (h3.pregnant && h3.status == 2) {
                h3.foalStartTime = GameState.min(h3.foalStartTime + seconds, h3.foalEndTime);
                // Once foalStartTime reaches foalEndTime, it stays capped there and the event
                // waits for the cooldown to end.
                if (h3.foalStartTime >= h3.foalEndTime && this.state.vars.ints[33] <= 0) {
                    this.state.addEvent(223, h3.name, null);
                    Command command2 = new Command(57);
                    command2.horse = h3;
                    postCommand(command2);
                    this.state.vars.ints[68] = h3.index;
                    this.state.vars.ints[33] = 60;
                }
            }
        }

        if (this.state.vars.ints[31] > 0) {
            this.state.vars.ints[31] = this.state.vars.ints[31] - 1;
        }

        for (int m = 0; m < this.state.pendingVisits.size(); m++) {
            // Visit layout: [0] horse index, [1] factor index, [2] elapsed seconds, [3] required
            // seconds, [4] arrival counter, where 0 means not started.
            int[] visit = (int[]) this.state.pendingVisits.elementAt(m);
            visit[2] = GameState.min(visit[2] + seconds, visit[3]);
            if (visit[2] >= visit[3]) {
                if (visit[4] != 0) {
                    visit[4] = visit[4] + 1;
                    // The counter starts at 1 and rises by one per call, so the foal arrives 39
                    // calls after the arrival command.
                    if (visit[4] >= 40) {
                        Horse3 sire = (Horse3) this.state.horses.elementAt(visit[0]);
                        sire.away = false;
                        Horse3 foal = Horse3.createFoal(sire, this.state.factors[visit[1]]);
                        this.state.horses.addElement(foal);
                        Horse3 dam = foal.getDam();
                        if (dam != null && dam.status == 2) {
                            this.state.addMessage(0, format("<co=60,100,200><0></co>が仔馬と戻りました", sire.name));
                        }
                        else {
                            this.state.addMessage(0, format("仔馬 <co=60,100,200><0></co>がやって来ました", foal.name));
                        }
                        this.state.vars.ints[32] = this.state.vars.ints[32] + 1;
                        this.state.pendingVisits.removeElementAt(m);
                        // Steps back after removing the entry so the element that shifted into
                        // slot m is not skipped.
                        m--;
                    }
                }
                else if (this.state.vars.ints[31] == 0) {
                    this.state.vars.ints[31] = 60;
                    visit[4] = 1;
                    Command command5 = new Command(56);
                    command5.horse = (Horse3) this.state.horses.elementAt(visit[0]);
                    command5.factor = this.state.factors[visit[1]];
                    postCommand(command5);
                }
            }
        }

        // Monthly restocking of shop items.
        if (prevMonth != this.state.vars.ints[1] && canRestock(this.state.vars.ints[6])) {
            boolean supplyChanged = false;
            boolean monthRole = false;
            Vector availableFacilities = new Vector();
            Vector reorderedFacilities = new Vector();

            // debugStage only records how far this method has got. The same values are reused in
            // the restock and scheduled-event sections.
            debugStage = 10013;
            for (int i = 0; i < this.state.items.length; i++) {
                Facility facility = this.state.items[i];
                if (facility.hasFlag(32) && facility.phase != 0 && facility.params[2] != 0) {
                    facility.stepB++;
                    // A stocked item whose stepB reaches costs[2] runs out here instead of being
                    // restocked. Items with flag 256 go through the separate reorder pass.
                    if (facility.costs[2] > 0 && facility.stepB == facility.costs[2] && facility.duration > 0 && !facility.hasFlag(128)) {
                        facility.duration = 0;
                    }
                    else if (facility.hasFlag(256)) {
                        reorderedFacilities.addElement(new Integer(i));
                    }
                    else {
                        availableFacilities.addElement(new Integer(i));
                    }
                }
            }

            debugStage = 10014;
            for (int idx = 0; idx < availableFacilities.size(); idx++) {
                try {
                    Facility facility = this.state.items[((Integer) availableFacilities.elementAt(idx)).intValue()];
                    int maxDuration = facility.costs[0];
                    int range = this.state.vars.ints[62] + maxDuration;
                    boolean eligible = true;
                    // costs[4] caps progress plus duration, and costs[6] caps daysLeft. Zero in
                    // either field disables that cap.
                    if (facility.costs[4] > 0 && facility.progress + facility.duration >= facility.costs[4]) {
                        eligible = false;
                    }
                    if (facility.costs[6] > 0 && facility.daysLeft >= facility.costs[6]) {
                        eligible = false;
                    }
                    if (eligible) {
                        if (facility.stepB > facility.costs[1] && facility.duration == 0) {
                            if (facility.hasFlag(128)) {
                                facility.duration = facility.costs[0];
                                if (facility.duration > 0) {
                                    supplyChanged = true;
                                }
                            } else {
                                // costs[3] selects the restock chance: 0 means certain, 1 means
                                // 30%, 2 means 10%, and any other value means never.
                                int probability = facility.costs[3];
                                int chance = 0;
                                if (probability == 0) {
                                    chance = 100;
                                } else if (probability == 1) {
                                    chance = 30;
                                } else if (probability == 2) {
                                    chance = 10;
                                }

                                if (GeometryUtils.randomInt(100) < chance) {
                                    int min = 1;
                                    // When ints[62] is 2, the minimum duration rises to 2 and the
                                    // range shrinks by one. For example, with costs[0] = 3 the
                                    // range goes from 5 to 4.
                                    if (this.state.vars.ints[62] == 2) {
                                        min = 2;
                                        range--;
                                    }
                                    facility.duration = min + GeometryUtils.randomInt(range);
                                    if (facility.duration > 0) {
                                        supplyChanged = true;
                                    }
                                }
                            }

                            if (facility.duration > 0) {
                                facility.stepB = 0;
                                if (facility.hasFlag(4)) {
                                    this.state.addMessage(null, 1, format("<co=000080><0></co>を入荷", facility.title));
                                    // An item with flag 4 posts its own message. monthRole then
                                    // suppresses the generic restock message for the rest of this
                                    // month.
                                    supplyChanged = false;
                                    monthRole = true;
                                }
                            }
                        }
                    }
                } catch (Exception ignored) {
                    // If one facility update throws, keep processing the others.
                }
            }

            Vector restockCandidates = new Vector();
            for (int i = 0; i < this.state.items.length; i++) {
                Facility facility = this.state.items[i];
                if (facility.duration <= 0 && facility.costs[5] > 0) {
                    int threshold = facility.costs[5];
                    // Progress of 30 or more lowers the idle-month threshold by one, and 60 or
                    // more lowers it by two. One random qualifying item is then restocked.
                    if (facility.progress >= 30) {
                        threshold--;
                    }
                    if (facility.progress >= 60) {
                        threshold--;
                    }
                    if (facility.phase == 1 && facility.hasFlag(32) && !facility.hasFlag(128) && facility.counter >= threshold) {
                        restockCandidates.addElement(facility);
                    }
                }
            }
            if (restockCandidates.size() > 0) {
                Facility facility = (Facility) restockCandidates.elementAt(GeometryUtils.randomInt(restockCandidates.size()));
                facility.duration = GeometryUtils.randomInt(facility.costs[0]) + 1;
                if (facility.duration > 0) {
                    supplyChanged = true;
                }
            }

            debugStage = 10015;

            Vector promotionCandidates = new Vector();
            for (int i = 0; i < availableFacilities.size(); i++) {
                Facility facility = this.state.items[((Integer) availableFacilities.elementAt(i)).intValue()];
                if (facility.duration <= 0 && facility.kind == 2 && !facility.hasFlag(128) && facility.stepB >= facility.costs[1] + 1) {
                    promotionCandidates.addElement(availableFacilities.elementAt(i));
                }
            }

            debugStage = 10016;

            if (promotionCandidates.size() > 0) {
                // Shuffling before the stable bubble sort means facilities with equal stepB end up
                // in random order, not item order.
                int[] comboList = GeometryUtils.toIntArray(promotionCandidates);
                for (int k = 0; k < comboList.length; k++) {
                    int r = GeometryUtils.randomInt(comboList.length);
                    if (k != r) {
                        int temp = comboList[r];
                        comboList[r] = comboList[k];
                        comboList[k] = temp;
                    }
                }

                // Sorts by stepB in descending order, so the two facilities that have waited
                // longest get the duration-2 promotion.
                for (int i = 0; i < comboList.length - 1; i++) {
                    for (int j = comboList.length - 1; j > i; j--) {
                        if (this.state.items[comboList[j - 1]].stepB < this.state.items[comboList[j]].stepB) {
                            int swap = comboList[j];
                            comboList[j] = comboList[j - 1];
                            comboList[j - 1] = swap;
                        }
                    }
                }

                for (int i = 0; i < 2 && i < comboList.length; i++) {
                    this.state.items[comboList[i]].duration = 2;
                    this.state.items[comboList[i]].stepB = 0;
                    supplyChanged = true;
                }
            }

            debugStage = 10017;

            Vector promoCandidates = null;
            if (reorderedFacilities.size() > 0) {
                for (int trial = 0; trial < 100; trial++) {
                    for (int i = 0; i < reorderedFacilities.size(); i++) {
                        Facility facility = this.state.items[((Integer) reorderedFacilities.elementAt(i)).intValue()];
                        int factor = facility.costs[0];
                        int range = this.state.vars.ints[62] + factor;
                        if (facility.stepB > facility.costs[1] && facility.duration == 0) {
                            int probability = facility.costs[3];
                            int chance = 0;
                            if (probability == 0) {
                                chance = 100;
                            } else if (probability == 1) {
                                chance = 30;
                            } else if (probability == 2) {
                                chance = 10;
                            }

                            if (facility.costs[6] > 0 && facility.daysLeft >= facility.costs[6]) {
                                chance = 0;
                            }

                            if (GeometryUtils.randomInt(100) < chance) {
                                int min = 1;
                                if (this.state.vars.ints[62] == 2) {
                                    min = 2;
                                    range--;
                                }
                                int assignedDuration = GeometryUtils.randomInt(range) + min;
                                if (promoCandidates == null) {
                                    promoCandidates = new Vector();
                                }
                                promoCandidates.addElement(new int[] { facility.index, assignedDuration });
                            }
                        }
                    }
                    // Candidates add up across trials and are never cleared, so one facility can
                    // appear more than once. Trials stop once there are two entries, or a single
                    // entry with duration 2 or more.
                    if (promoCandidates != null && (promoCandidates.size() >= 2 || ((int[]) promoCandidates.elementAt(0))[1] >= 2)) {
                        break;
                    }
                }
            }

            debugStage = 10018;

            if (promoCandidates != null) {
                int maxAssignments = 2;
                if (promoCandidates.size() >= 7) {
                    maxAssignments = 4;
                } else if (promoCandidates.size() >= 4) {
                    maxAssignments = 3;
                }

                int limit = GameState.min(maxAssignments, promoCandidates.size());
                // Drops random entries down to the cap of 2, 3 or 4 set by the candidate count.
                // For example, 5 candidates keep 3.
                while (limit < promoCandidates.size()) {
                    promoCandidates.removeElementAt(GeometryUtils.randomInt(promoCandidates.size()));
                }

                for (int i = 0; i < promoCandidates.size(); i++) {
                    int[] pendingPromo = (int[]) promoCandidates.elementAt(i);
                    Facility facility = this.state.items[pendingPromo[0]];
                    facility.duration = pendingPromo[1];
                    if (facility.duration > 0) {
                        facility.stepB = 0;
                    }
                    if (facility.duration > 0) {
                        supplyChanged = true;
                    }
                }
            }

            if (supplyChanged && !monthRole) {
                this.state.addMessage(null, 1, "商品を入荷しました");
            }

            // counter counts the months an item stays out of stock and resets once it has a
            // duration. The threshold check above reads it.
            for (int i = 0; i < this.state.items.length; i++) {
                Facility facility = this.state.items[i];
                if (facility.phase == 1 && facility.hasFlag(32) && !facility.hasFlag(128)) {
                    if (facility.duration == 0) {
                        facility.counter++;
                    }
                    else {
                        facility.counter = 0;
                    }
                }
            }

            debugStage = 10019;
        }

        for (int m = 0; m < this.state.scheduled.size(); m++) {
            GameState.ScheduledEvent scheduled = (GameState.ScheduledEvent) this.state.scheduled.elementAt(m);
            // Marks every event whose time lies in (prevDayIndex, now]. The lower bound is open,
            // so an event timed exactly at the previous time is never marked.
            if (!scheduled.fired && prevDayIndex < scheduled.time && scheduled.time <= this.state.getTime()) {
                scheduled.fired = true;
            }
        }

        debugStage = 10011;
        // Handle only the last fired event per call.
        for (int m = this.state.scheduled.size() - 1; m >= 0; m--) {
            GameState.ScheduledEvent scheduled = (GameState.ScheduledEvent) this.state.scheduled.elementAt(m);
            if (!scheduled.fired) {
                continue;
            }

            if (scheduled.kind == 0) {
                int direction;
                debugStage = 10012;
                // The spawn tile's edge sets the heading: bottom gives 2, top 0, left 1, right 3.
                // Units head for the opposite edge.
                Tile spawn = this.state.board.getStartTiles()[0];
                if (spawn.row == this.state.board.bottomRow) {
                    direction = 2;
                }
                else if (spawn.row == this.state.board.topRow) {
                    direction = 0;
                }
                else if (spawn.column == this.state.board.leftCol) {
                    direction = 1;
                }
                else if (spawn.column == this.state.board.rightCol) {
                    direction = 3;
                }
                else {
                    direction = 0;
                }

                // Offsets each arrival sideways, along the next direction in DIRECTIONS, scaled by
                // 2 on x and 1 on y.
                int xOffset = GameState.DIRECTIONS[(direction + 1) % 4][0] * 2;
                int yOffset = GameState.DIRECTIONS[(direction + 1) % 4][1] * 1;

                debugStage = 10013;
                for (int j = 0; j < scheduled.targets.size(); j++) {
                    Horse horse = this.state.ownedHorses[((Integer) scheduled.targets.elementAt(j)).intValue()];
                    Unit unit = this.state.spawnUnit(3, horse.index);
                    Tile destination = null;

                    if (direction == 3) {
                        destination = this.state.board.tiles[spawn.row][this.state.board.leftCol];
                    }
                    else if (direction == 1) {
                        destination = this.state.board.tiles[spawn.row][this.state.board.rightCol];
                    }
                    else if (direction == 0) {
                        destination = this.state.board.tiles[this.state.board.bottomRow][spawn.column];
                    }
                    else if (direction == 2) {
                        destination = this.state.board.tiles[this.state.board.topRow][spawn.column];
                    }

                    unit.routeIndex = 0;
                    for (int k = 0; k < this.state.board.pairs.length; k++) {
                        int[] pair = this.state.board.pairs[k];
                        if (pair[0] == destination.column && pair[1] == destination.row) {
                            unit.routeIndex = m;
                        }
                    }

                    int[] startOffset = spawn.getCenterOffset();
                    unit.place((float) (startOffset[0] + xOffset), (float) (startOffset[1] + yOffset), direction);
                    // Each target's start is delayed by 20 more than the one before, so units
                    // enter one after another.
                    unit.addWait(j * 20);

                    Tile dest = ((MapObject) this.state.board.slots[3].firstElement()).getTile();
                    int[] targetPos = dest.getPixelPos();
                    unit.setDestination(targetPos[0] + xOffset, targetPos[1] + yOffset);
                    unit.beginRoute();
                    unit.flags = unit.flags | 4;
                }
                debugStage = 10014;
            }
            else if (scheduled.kind == 1) {
                debugStage = 10015;
                int startCol = this.state.board.leftCol;
                int startRow = this.state.board.pick[1];
                Tile start = this.state.board.tiles[startRow][startCol];

                // One stable unit carries all target horse ids. It stops once at the column of the
                // first slot-3 object, waiting 20 before and after, then leaves at the right edge.
                Unit stableUnit = this.state.spawnUnit(4, -1);

                int[] centerOffset = start.getCenterOffset();
                stableUnit.place((float) centerOffset[0], (float) centerOffset[1], 1);
                stableUnit.horseIds = new Vector();
                for (int j = 0; j < scheduled.targets.size(); j++) {
                    Horse horse = this.state.ownedHorses[((Integer) scheduled.targets.elementAt(j)).intValue()];
                    stableUnit.horseIds.addElement(new Integer(horse.index));
                }

                Tile stableAnchor = ((MapObject) this.state.board.slots[3].firstElement()).getTile();
                int[] pathAnchor = this.state.board.tiles[startRow][stableAnchor.column].getAnchor(2);

                stableUnit.addWaypoint(pathAnchor[0], pathAnchor[1], 0);
                stableUnit.addWait(20);
                stableUnit.addStop();
                stableUnit.addWait(20);

                int[] exitCenter = this.state.board.tiles[startRow][this.state.board.rightCol].getCenterOffset();
                stableUnit.addWaypoint(exitCenter[0], exitCenter[1], 1);
                stableUnit.finishRoute();
                debugStage = 10016;
            }

            debugStage = 10017;
            this.state.scheduled.removeElementAt(m);
            break;
        }

        debugStage = 10018;
        // This can run in the same call as the night-change reset above.
        if (GameState.isNightAt(prevDayIndex) != this.state.isNight() && this.state.isSeasonOver()) {
            resetCursor();
        }

        if (prevHour < 4 && 4 <= this.state.getHour()) {
            this.state.applyBonus(0);
        }
        if (prevHour < 12 && 12 <= this.state.getHour()) {
            this.state.applyBonus(1);
        }

        debugStage = 10019;
        // Race entry is checked only while prevHour is 8 or 9 and ints[18] is -1. Slot ints[20] is
        // tried before ints[19].
        if (this.state.vars.ints[18] == -1 && 8 <= prevHour && prevHour <= 9) {
            for (int slot = 0; slot < 2; slot++) {
                int raceId;
                if (slot == 0) {
                    raceId = this.state.vars.ints[20];
                }
                else {
                    raceId = this.state.vars.ints[19];
                }
                if (raceId != -1) {
                    Horse2 horse2 = this.state.raceHorses[raceId];
                    // A mode-1 race needs 2 hours into the day and a mode-0 race needs 4 hours,
                    // and the race must be in one of its scheduled months.
                    if (horse2.mode == 1 && this.state.vars.ints[3] < 7200 || horse2.mode == 0 && this.state.vars.ints[3] < 14400 || this.state.vars.ints[1] != horse2.months[horse2.currentIndex]) {
                        continue;
                    }

                    String title = horse2.getTemplate().name;
                    if (horse2.mode == 0) {
                        String horseName = horse2.name;
                    }

                    this.state.vars.ints[21] = horse2.index;

                    Vector validPairs = new Vector();
                    boolean removedHorse = false;
                    boolean removedJockey = false;
                    int index = 0;
                    // Pairs with a -1 side are dropped. A full pair is kept only when the horse
                    // has status 2 and the jockey has flag 8 or phase 2. Other pairs are cleared
                    // to -1 and dropped.
                    while (index < this.state.slotPairs.length) {
                        int[] pair = this.state.slotPairs[index];
                        if (pair[0] != -1 && pair[1] != -1) {
                            Horse3 horse3 = (Horse3) this.state.horses.elementAt(pair[0]);
                            Horse jockey = this.state.ownedHorses[pair[1]];
                            boolean isAlive = horse3.status == 2;
                            boolean isValidJockey = jockey.hasFlag(8) || jockey.phase == 2;
                            if (isAlive && isValidJockey) {
                                validPairs.addElement(pair);
                            }
                            else {
                                pair[1] = -1;
                                pair[0] = -1;
                                if (!isAlive) {
                                    removedHorse = true;
                                }
                                if (!isValidJockey) {
                                    removedJockey = true;
                                }
                            }
                        }
                        index++;
                    }

                    // slotPairs is rebuilt compacted, holding only the kept pairs.
                    this.state.slotPairs = new int[validPairs.size()][];
                    for (int k = 0; k < this.state.slotPairs.length; k++) {
                        this.state.slotPairs[k] = (int[]) validPairs.elementAt(k);
                    }

                    if (this.state.slotPairs.length > 0) {
                        for (int k = 0; k < this.state.slotPairs.length; k++) {
                            if (this.state.slotPairs[k][0] != -1) {
                                int[][] entries = this.state.slotPairs;
                                int[][] entriesAgain = this.state.slotPairs;
                            }
                        }
                        this.state.addEvent(108, horse2.name, null);
                        Command raceCommand = new Command(51);
                        raceCommand.race = horse2;
                        postCommand(raceCommand);
                        break;
                    }

                    // When both a horse and a jockey were dropped, only the horse message is
                    // shown.
                    if (removedHorse) {
                        horse2.buildSchedule();
                        postCommand(Command.text("登録した競走馬がいないので、出走取消になりました", null));
                        break;
                    }

                    if (removedJockey) {
                        horse2.buildSchedule();
                        postCommand(Command.text("登録した騎手がいないので、出走取消になりました", null));
                        break;
                    }
                    // Any slot that passes the timing check ends the search, so at most one race
                    // is handled per call.
                    break;
                }
            }
        }
        debugStage = 10020;
    }
}
