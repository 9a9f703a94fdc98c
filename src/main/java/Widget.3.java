/*
 * Runs the computer side of a turn-based grid game and serialises its records. A driver calls
 * playTurn repeatedly. It dispatches on aiState (0 hands over to the next unit, 1 and 3 attack or
 * move, 2 retreats) for the unit at currentIndex, with aiMode taken from that unit by initAi.
 * Movement shares the scratch arrays cellPos (one x,y pair) and neighbourNodes (four neighbour nodes)
 * and reads byte tables for nodes, paths and neighbours. Every move ends in Config.canMove and
 * Config.setMoved. The write methods build records in a fixed order and hand each one to
 * current.writeItem while holding current's lock.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.util.Random;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;

public final class Widget
{
    /**
     * Everything below is static shared state, so only one AI turn can be in progress at a time.
     */
    public static int cursorIndex;
    public static Widget current;
    public static HttpConnection connection;
    public static OutputStream outputStream;
    public static byte[] buffer;
    public static byte[] imageData;
    public static int eventCount;
    public static int anchor;
    public static int activeCount;
    public static String currentName;
    public static String statusText;
    public Widget next;
    public int posY;
    public int targetX;
    public int targetY;
    public int weaponId;
    public static int gameId;
    public static int bData;
    public int actionPoints;
    public int kind;
    public int fireMode;
    public int shotCost;
    public int behaviour;
    public int accuracy;
    public int maxHealth;
    public int health;
    public int pathPosition;
    public int level2;
    public int posX;
    public int elevation;
    public Widget nextUnit;
    public boolean lockFlag;
    public boolean crouched;
    public static int selectedSlot;
    public static boolean paused2;
    public static boolean aiActive;
    /**
     * Index of the unit taking its turn, or -1 when none is selected; playTurn returns at once on
     * -1.
     */
    public static int currentIndex;
    public boolean active2;
    public static int counter2;
    /**
     * Holds 0 to 3; playTurn dispatches on it and every decision method rewrites it.
     */
    public static int stateCode;
    /**
     * Copied from the active unit's behaviour by initAi; the branches handle the values 1 to 4.
     */
    public static int aiState;
    public static int aiMode;
    /**
     * Incremented once per advanceTurn call whether or not a unit was found, and used as the
     * numerator of the progress bar.
     */
    public static int aiProgress;
    public static int selectedUnit;
    public static byte[] moveTable;
    public static byte[] coordTable;
    /**
     * Each path begins at offsetTable[path] with its length byte, followed by that many node ids.
     */
    public static byte[] pathNodes;
    public static byte chooseAiMode;
    public static byte[] offsetTable;
    public static int[] endTurn;
    public static int delay;
    public static Random random;
    /**
     * Gates hasCandidates, which returns false while this is cleared, and is passed on to
     * Config.setMoved.
     */
    public static boolean scanTargets;
    /**
     * Three slots of (x, y) pairs; a slot whose x is -1 counts as empty in loadSlot.
     */
    public static int[] slotCoords;
    /**
     * Two-element scratch holding the x, y of the cell currently being considered; many methods
     * overwrite it.
     */
    public static int[] cellPos;
    /**
     * Four-element scratch of neighbour node ids filled by loadNeighbors, where -1 marks a missing
     * neighbour.
     */
    public static int[] neighbourNodes;
    public static String name;
    public static Graphics[] graphicsBuffers;

    /**
     * Returns true only when the AI phase is over: the AI is inactive, no unit is selected, or
     * advanceTurn finds no further unit. Every other path returns false, meaning call again.
     */
    public static boolean playTurn()
    {
        // The non-short-circuit | evaluates both operands; either condition ends the phase.
        if(!aiActive | currentIndex == -1)
        {
            return true;
        }

        // A current unit in state 1 hands over straight away instead of acting.
        if(getState(currentIndex) == 1)
        {
            if(advanceTurn())
            {
                return false;
            }
            else
            {
                return true;
            }
        }

        // Clears the unit's own cell marking before candidates are collected.
        if(getUnit(currentIndex).active2 & getUnit(currentIndex).lockFlag)
        {
            clearCell(getUnit(currentIndex).posX, getUnit(currentIndex).posY);
        }

        boolean hasUnits;

        // The assignment always runs, so hasUnits is set for the switch below. The unit gives up
        // when nothing is in reach and its actionPoints is under 30% of its base attack: a base of
        // 50 gives 3*50/10 = 15, so actionPoints 14 sets aiState to 0.
        if(!(hasUnits = hasCandidates()) & getUnit(currentIndex).actionPoints < 3 * getBaseAttack(getUnit(currentIndex).kind) / 10)
        {
            aiState = 0;
        }

        switch(aiState)
        {
        case 0:
            if(advanceTurn())
            {
                return false;
            }
            else
            {
                return true;
            }
        case 1:
            if(hasUnits)
            {
                decideAction();
            }
            else
            {
                tryActions();
            }
            break;
        // Retreat keeps going while the unit is healthy and planMove finds a step; otherwise the
        // turn passes.
        case 2:
            if(hasActionPoints() && planMove())
            {
                break;
            }
            aiState = 0;
            break;
        case 3:
            if(hasUnits)
            {
                decideAction();
            }
            else
            {
                tryActions();
            }
            break;
        default:
            break;
        }

        return false;
    }

    public static boolean isActive()
    {
        if(aiActive)
        {
            return true;
        }
        else
        {
            return false;
        }
    }


    /**
     * Picks the unit's opening state from its mode. In modes 1 and 4 a unit starts retreating
     * (state 2) when 30% or 20% of its scaled maxHealth is above its health. For example maxHealth 40 at
     * speedScale 100 gives 12 in mode 1, so health 10 retreats, but 8 in mode 4, so it acts. Modes
     * outside 1 to 4 leave aiState unchanged.
     */
    public static void initAi()
    {
        Widget unit;
        aiMode = (unit = getUnit(currentIndex)).behaviour;
        int scaledMaxHealth = unit.maxHealth * Config.speedScale / 100;
        switch(aiMode)
        {
        case 1:
            aiState = scaledMaxHealth * 3 / 10 > unit.health ? 2 : 1;
            break;
        case 2:
        case 3:
            aiState = 1;
            break;
        case 4:
            aiState = scaledMaxHealth * 2 / 10 > unit.health ? 2 : 1;
            break;
        default:
        }

        // Forces the next hasCandidates call to rescan.
        scanTargets = true;
    }

    /**
     * Makes selectedUnit current when findNextUnit succeeds and sets up its AI. The screen refresh
     * runs either way, so the progress bar also advances when no unit is left.
     */
    public static boolean advanceTurn()
    {
        boolean advanced = false;

        if(findNextUnit(false))
        {
            currentIndex = selectedUnit;
            initAi();
            clearLocks(true);
            advanced = true;
            aiProgress++;
            Config.setAnimating(true);
            GameMidlet.instance.screen.refresh();
        }

        if(!advanced)
        {
            aiProgress++;
            GameMidlet.instance.screen.refresh();
        }

        return advanced;
    }

    /**
     * Fills Config.unitSlots through collectReachable and reports whether any filled entry is
     * enabled; -1 entries are skipped.
     */
    public static boolean hasCandidates()
    {
        if(!scanTargets)
        {
            return false;
        }

        collectReachable(Config.unitSlots, currentIndex, true, false);
        boolean found = false;

        for(int index = 0; index < Config.unitSlots.length; ++index)
        {
            if(Config.unitSlots[index] > -1 && isEnabled(Config.unitSlots[index]))
            {
                found = true;

                // In mode 4 each enabled candidate's position is stored under the candidate's own
                // index; setSlot ignores indices outside 0 to 2.
                if(aiMode == 4)
                {
                    Widget other = getUnit(Config.unitSlots[index]);
                    setSlot(Config.unitSlots[index], other.posX, other.posY);
                }
            }
        }

        return found;
    }

    /**
     * Tries any stored target first. Otherwise it heads for the node at the unit's current path
     * position, and if the unit already stands there it picks a random neighbour of that node
     * instead.
     */
    public static boolean moveStep()
    {
        Widget unit = getUnit(currentIndex);

        if(moveToTarget())
        {
            return true;
        }
        else
        {
            // The unit's pathPosition is used here as a node id.
            loadPosition(cellPos, getPathPosition());

            if((unit.posX == cellPos[0]) & (unit.posY == cellPos[1]))
            {
                // clearBlocked overwrites cellPos, which is why the destination is loaded again
                // below.
                clearBlocked();
                loadNeighbors(neighbourNodes, getPathPosition());
                int choice = 0;

                // pick a random neighbour that exists
                if(neighbourNodes[1] != -1)
                {
                    // The loop always ends because neighbourNodes[1] != -1 proves at least one entry
                    // exists. With only neighbourNodes[0] present the loop is skipped and choice stays 0.
                    do
                    {
                        choice = randomIndex(4);
                    }
                    while(neighbourNodes[choice] == -1);
                }

                loadPosition(cellPos, neighbourNodes[choice]);
                // Storing the chosen node makes the next call start from that neighbour.
                unit.pathPosition = neighbourNodes[choice];
            }

            if(Config.canMove(unit.posX, unit.posY, cellPos[0], cellPos[1]))
            {
                Config.setMoved(scanTargets);
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    /**
     * Like the random branch of moveStep, but the neighbours come from the node at the current
     * step of the unit's path rather than from pathPosition used as a node id.
     */
    public static boolean moveStepAlt()
    {
        Widget unit = getUnit(currentIndex);
        loadNeighbors(neighbourNodes, pathStep(getPathIndex(), getPathPosition()));
        int choice = 0;

        if(neighbourNodes[1] != -1)
        {
            do
            {
                choice = randomIndex(4);
            }
            while(neighbourNodes[choice] == -1);
        }

        loadPosition(cellPos, neighbourNodes[choice]);

        if(Config.canMove(unit.posX, unit.posY, cellPos[0], cellPos[1]))
        {
            Config.setMoved(scanTargets);
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Works only while a target is set (targetX != -1). A move is attempted only while both the
     * column and the row differ from the target; otherwise the target is cleared to -1 so later
     * calls skip this method.
     */
    public static boolean moveToTarget()
    {
        Widget unit;

        if((unit = getUnit(currentIndex)).targetX != -1)
        {
            if((unit.posX != unit.targetX) & (unit.posY != unit.targetY))
            {
                if(Config.canMove(unit.posX, unit.posY, unit.targetX, unit.targetY))
                {
                    Config.setMoved(scanTargets);
                    return true;
                }
                else
                {
                    return false;
                }
            }
            else
            {
                unit.targetX = -1;
                unit.targetY = -1;
            }
        }

        return false;
    }

    /**
     * Follows the unit's path. If the unit already stands on the current path node it moves one
     * step on; if the move is refused it steps once more and tries again, so at most two path
     * positions are tried.
     */
    public static boolean moveDirect()
    {
        Widget unit = getUnit(currentIndex);

        if(moveToTarget())
        {
            return true;
        }
        else
        {
            loadPath(cellPos, getPathIndex(), getPathPosition());

            if((unit.posX == cellPos[0]) & (unit.posY == cellPos[1]))
            {
                nextPathPosition();
                loadPath(cellPos, getPathIndex(), getPathPosition());
            }

            if(Config.canMove(unit.posX, unit.posY, cellPos[0], cellPos[1]))
            {
                Config.setMoved(true);
                return true;
            }
            else
            {
                nextPathPosition();
                loadPath(cellPos, getPathIndex(), getPathPosition());

                if(Config.canMove(unit.posX, unit.posY, cellPos[0], cellPos[1]))
                {
                    Config.setMoved(scanTargets);
                    return true;
                }
                else
                {
                    return false;
                }
            }
        }
    }

    /**
     * Returns the stored slot (0 to 2) with the lowest pathCost from the unit, or -1 when none is
     * set or every cost exceeds 15. The <= lets later slots win ties: costs 7, 7 and none choose
     * slot 1. The outer loop only runs once.
     */
    public static int findBestSlot()
    {
        Widget unit = getUnit(currentIndex);
        int bestSlot = -1;
        int bestCost = 15;
        int slot = 0;

        while(true)
        {
            while(slot < 3)
            {
                int cost;

                if(loadSlot(slot, cellPos) && (cost = pathCost(unit.posX, unit.posY, cellPos[0], cellPos[1])) <= bestCost)
                {
                    bestCost = cost;
                    bestSlot = slot;
                }

                ++slot;
            }

            return bestSlot;
        }
    }

    /**
     * Goes for the best stored slot's position or a cell next to it. Without one it clears blocked
     * cells and walks the path with the same two-try pattern as moveDirect.
     */
    public static boolean moveWithSlot()
    {
        Widget unit = getUnit(currentIndex);

        if(moveToTarget())
        {
            return true;
        }
        else
        {
            int slot;

            if((slot = findBestSlot()) == -1)
            {
                clearBlocked();
                loadSlot(slot, cellPos);

                if((unit.posX == cellPos[0]) & (unit.posY == cellPos[1]))
                {
                    setSlot(slot, -1, -1);
                }

                loadPath(cellPos, getPathIndex(), getPathPosition());

                if((unit.posX == cellPos[0]) & (unit.posY == cellPos[1]))
                {
                    nextPathPosition();
                    loadPath(cellPos, getPathIndex(), getPathPosition());
                }

                if(Config.canMove(unit.posX, unit.posY, cellPos[0], cellPos[1]))
                {
                    Config.setMoved(scanTargets);
                    return true;
                }
                else
                {
                    nextPathPosition();
                    loadPath(cellPos, getPathIndex(), getPathPosition());

                    if(Config.canMove(unit.posX, unit.posY, cellPos[0], cellPos[1]))
                    {
                        Config.setMoved(scanTargets);
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
            }
            else
            {
                loadSlot(slot, cellPos);

                if(queuePathNear(unit.posX, unit.posY, cellPos[0], cellPos[1]))
                {
                    Config.setMoved(scanTargets);
                    return true;
                }
                else
                {
                    return false;
                }
            }
        }
    }

    /**
     * Heads for a cell at or beside the nearest unit within distance 10. It falls back to moveStep
     * when there is none, after checking any stored target first.
     */
    public static boolean moveNearest()
    {
        Widget target = null;
        int nearest = findNearestUnit();

        if(moveToTarget())
        {
            return true;
        }
        else
        {
            if(nearest == -1)
            {
                if(moveStep())
                {
                    return true;
                }
            }
            else
            {
                Widget unit = getUnit(currentIndex);
                target = getUnit(nearest);

                if(queuePathNear(unit.posX, unit.posY, target.posX, target.posY))
                {
                    Config.setMoved(scanTargets);
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Tries the target cell and then its four orthogonal neighbours in the order x+1, x-1, y+1,
     * y-1, and succeeds on the first one Config.canMove accepts.
     */
    public static boolean queuePathNear(int fromX, int fromY, int toX, int toY)
    {
        if(Config.canMove(fromX, fromY, toX, toY))
        {
            return true;
        }
        else if(Config.canMove(fromX, fromY, toX + 1, toY))
        {
            return true;
        }
        else if(Config.canMove(fromX, fromY, toX - 1, toY))
        {
            return true;
        }
        else if(Config.canMove(fromX, fromY, toX, toY + 1))
        {
            return true;
        }
        else
        {
            return Config.canMove(fromX, fromY, toX, toY - 1);
        }
    }

    // chooses the step that keeps the unit farthest from the reachable enemies
    public static boolean planMove()
    {
        // Returns false for mode 2 and unknown modes, so a retreating unit in those modes drops to
        // state 0 in playTurn.
        Widget unit = getUnit(currentIndex);
        int bestChoice = 0;
        int bestDistance = 0;

        if(unit.active2)
        {
            clearCell(unit.posX, unit.posY);
        }

        collectReachable(Config.unitSlots, currentIndex, false, false);

        switch(aiMode)
        {
        case 1:
            loadPosition(cellPos, getPathPosition());

            if((unit.posX == cellPos[0]) & (unit.posY == cellPos[1]))
            {
                // bestDistance carries over between enemies, so the neighbour kept is the one with
                // the single largest cost to any enemy, not the best total. The inner loop stops
                // at the first missing neighbour.
                loadNeighbors(neighbourNodes, getPathPosition());

                for(int slot = 0; slot < Config.unitSlots.length; ++slot)
                {
                    if(Config.unitSlots[slot] != -1)
                    {
                        Widget enemy = getUnit(Config.unitSlots[slot]);

                        for(int neighbor = 0; neighbor < 4 && neighbourNodes[neighbor] != -1; ++neighbor)
                        {
                            loadPosition(cellPos, neighbourNodes[neighbor]);

                            if(pathCost(cellPos[0], cellPos[1], enemy.posX, enemy.posY) > bestDistance)
                            {
                                bestDistance = pathCost(cellPos[0], cellPos[1], enemy.posX, enemy.posY);
                                bestChoice = neighbor;
                            }
                        }
                    }
                }

                loadPosition(cellPos, neighbourNodes[bestChoice]);
                unit.pathPosition = neighbourNodes[bestChoice];
            }

            // clearBlocked overwrites cellPos, so the destination is loaded again.
            clearBlocked();
            loadPosition(cellPos, getPathPosition());

            if(queuePathNear(unit.posX, unit.posY, cellPos[0], cellPos[1]))
            {
                Config.setMoved(false);
                return true;
            }

            // If neither the chosen cell nor a cell next to it can be entered, it falls back to a
            // plain step.
            return moveStep();
        case 3:
        case 4:
            // Modes 3 and 4 compare the path position two steps back (choice 0) with the one two
            // steps ahead (choice 1). The moves inside the loop come to -2 +4 -2 = 0, so each
            // enemy starts from the same position.
            loadPath(cellPos, getPathIndex(), getPathPosition());

            // Unlike mode 1, this scan stops at the first -1 entry instead of skipping it.
            for(int slot = 0; slot < Config.unitSlots.length && Config.unitSlots[slot] != -1; ++slot)
            {
                Widget enemy = getUnit(Config.unitSlots[slot]);
                prevPathPosition();
                prevPathPosition();
                loadPath(cellPos, getPathIndex(), getPathPosition());

                if(pathCost(cellPos[0], cellPos[1], enemy.posX, enemy.posY) > bestDistance)
                {
                    bestDistance = pathCost(cellPos[0], cellPos[1], enemy.posX, enemy.posY);
                    bestChoice = 0;
                }

                nextPathPosition();
                nextPathPosition();
                nextPathPosition();
                nextPathPosition();
                loadPath(cellPos, getPathIndex(), getPathPosition());

                if(pathCost(cellPos[0], cellPos[1], enemy.posX, enemy.posY) > bestDistance)
                {
                    bestDistance = pathCost(cellPos[0], cellPos[1], enemy.posX, enemy.posY);
                    bestChoice = 1;
                }

                prevPathPosition();
                prevPathPosition();
            }

            // If no candidate ever beats zero distance, bestChoice stays 0 and the unit moves two
            // steps back.
            switch(bestChoice)
            {
            case 0:
                prevPathPosition();
                prevPathPosition();
                break;
            case 1:
                nextPathPosition();
                nextPathPosition();
                break;
            default:
                break;
            }

            clearBlocked();
            loadPath(cellPos, getPathIndex(), getPathPosition());

            if(queuePathNear(unit.posX, unit.posY, cellPos[0], cellPos[1]))
            {
                Config.setMoved(false);
                return true;
            }

            return moveStepAlt();
        default:
            return false;
        }
    }

    /**
     * Attacks the nearest valid enemy when canAttack allows the shot between the two positions.
     * Each side's height is two thirds of its cost plus its elevation. Returns false when there is
     * no enemy or the shot is refused.
     */
    public static boolean attack()
    {
        boolean attacked = true;
        int targetIndex;

        if((targetIndex = findNearestEnemy()) >= 0)
        {
            Widget attacker = getUnit(currentIndex);
            Widget target = getUnit(targetIndex);

            if(canAttack(attacker.posX, attacker.posY, 2 * getCost(currentIndex, false) / 3 + attacker.elevation, target.posX, target.posY, 2 * getCost(targetIndex, false) / 3 + target.elevation, false, null))
            {
                int penalty = 0;

                // A crouched target takes 15 points off the attacker's fireMode percentage.
                // For example getHeight 40 with fireMode 80 gives 40*65/100 = 26 instead of 32.
                if(target.crouched)
                {
                    penalty = -15;
                }

                Config.setAnimating(false);
                int damage = computeDamage(distanceBetween(currentIndex, targetIndex), attacker.accuracy, getHeight(attacker.weaponId) * (attacker.fireMode + penalty) / 100);
                int group = getGroup(attacker.weaponId);
                int weaponLevel = getLevel(attacker.weaponId);
                // The facing is set towards the target before the attack resolves.
                Config.setFacing(directionTo(attacker.posX, attacker.posY, target.posX, target.posY), 1);

                // resolveAttack takes the target position first and the attacker position second,
                // the reverse of canAttack above.
                Config.resolveAttack(target.posX, target.posY, target.elevation + 2 * getCost(targetIndex, false) / 3, attacker.posX, attacker.posY, attacker.elevation + 2 * getCost(currentIndex, false) / 3, group, weaponLevel, damage, true, currentIndex);

                Config.setMoved(false);
            }
            else
            {
                attacked = false;
            }
        }
        else
        {
            attacked = false;
        }

        return attacked;
    }

    /**
     * Scans Config.unitSlots up to the first negative entry and skips units in state 1. The strict
     * > keeps the earlier unit on equal distance, and -1 means none was found.
     */
    public static int findNearestEnemy()
    {
        int bestDistance = 1000;
        int bestIndex = -1;

        for(int index = 0; index < Config.unitSlots.length && Config.unitSlots[index] > -1; ++index)
        {
            if(isEnabled(Config.unitSlots[index]) & getState(Config.unitSlots[index]) != 1)
            {
                int distance = distanceBetween(currentIndex, Config.unitSlots[index]);

                if(bestDistance > distance)
                {
                    bestIndex = Config.unitSlots[index];
                    bestDistance = distance;
                }
            }
        }

        return bestIndex;
    }

    /**
     * Unlike findNearestEnemy this scans every unit index, not the collected slots, and only
     * accepts distances under 10.
     */
    public static int findNearestUnit()
    {
        int bestDistance = 10;
        int bestIndex = -1;

        for(int index = 0; index < getUnitCount(); ++index)
        {
            if(isEnabled(index) & getState(index) != 1)
            {
                int distance = distanceBetween(currentIndex, index);

                if(bestDistance > distance)
                {
                    bestIndex = index;
                    bestDistance = distance;
                }
            }
        }

        return bestIndex;
    }

    /**
     * True when the unit has a weapon (weaponId >= 0), a quantity above zero, and actionPoints of at
     * least the weapon damage scaled by shotCost percent. For example damage 30 at shotCost 50
     * needs actionPoints 15 or more.
     */
    public static boolean canShoot()
    {
        Widget unit;
        int weapon = (unit = getUnit(currentIndex)).weaponId;
        int cost = 0;

        if(weapon >= 0 & getQuantity(currentIndex) > 0)
        {
            if((cost = getDamage(unit.weaponId) * unit.shotCost / 100) <= unit.actionPoints)
            {
                return true;
            }
        }

        return false;
    }

    /**
     * True for actionPoints 3 and up; units at 2 or less stop moving in tryActions and planMove.
     */
    public static boolean hasActionPoints()
    {
        Widget unit;

        if((unit = getUnit(currentIndex)).actionPoints > 2)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * A successful attack sets state 3 and a fresh scan. After a failure, modes 1, 3 and 4 retreat
     * one step and switch to state 2. Mode 2 clears scanTargets, so the next hasCandidates returns
     * false and the unit moves through tryActions instead.
     */
    public static void decideAction()
    {
        // attack runs only when canShoot allows a shot
        if(!(canShoot() && attack()))
        {
            switch(aiMode)
            {
            case 1:
            case 3:
            case 4:
                planMove();
                aiState = 2;
                return;
            case 2:
                scanTargets = false;
                aiState = 1;
                return;
            default:
                return;
            }
        }
        else
        {
            scanTargets = true;
            aiState = 3;
        }
    }

    /**
     * Only a healthy unit moves. The mode's own move runs first, then a random step if that fails.
     * State 1 follows a first-choice move, state 0 follows no move at all, and a unit that moved
     * only by the fallback keeps its state.
     */
    public static void tryActions()
    {
        boolean moved = false;

        if(hasActionPoints())
        {
            Widget unit;

            if((unit = getUnit(currentIndex)).active2)
            {
                clearCell(unit.posX, unit.posY);
            }

            switch(aiMode)
            {
            case 1:
                moved = moveStep();
                break;
            case 2:
                moved = moveNearest();
                break;
            case 3:
                moved = moveDirect();
                break;
            case 4:
                moved = moveWithSlot();
                break;
            default:
                break;
            }

            if(moved)
            {
                aiState = 1;
            }
            else
            {
                switch(aiMode)
                {
                case 1:
                case 2:
                    moved = moveStep();
                    break;
                case 3:
                case 4:
                    moved = moveStepAlt();
                    break;
                default:
                    break;
                }
            }

            if(!moved)
            {
                aiState = 0;
            }

            scanTargets = true;
        }
        else
        {
            aiState = 0;
        }
    }

    /**
     * pathPosition holds the unit's position index; path code uses it as a step, while moveStep and
     * planMove mode 1 use it as a node id.
     */
    public static int getPathPosition()
    {
        return getUnit(currentIndex).pathPosition;
    }

    public static int getPathIndex()
    {
        return getUnit(currentIndex).pathId;
    }

    /**
     * Step 0 sits just after the length byte: with offsetTable[path] = 10, step 2 reads
     * pathNodes[13].
     */
    public static void loadPath(int[] target, int path, int step)
    {
        loadPosition(target, pathNodes[offsetTable[path] + step + 1]);
    }

    public static int pathStep(int path, int step)
    {
        return pathNodes[offsetTable[path] + step + 1];
    }

    /**
     * Node n's x and y are stored at coordTable[2n] and coordTable[2n+1].
     */
    public static void loadPosition(int[] target, int node)
    {
        target[0] = coordTable[node * 2];
        target[1] = coordTable[node * 2 + 1];
    }

    public static void loadNeighbors(int[] target, int node)
    {
        target[0] = moveTable[node * 4];
        target[1] = moveTable[node * 4 + 1];
        target[2] = moveTable[node * 4 + 2];
        target[3] = moveTable[node * 4 + 3];
    }

    /**
     * Wraps past the end of the current path: on a path of length 5, step 4 becomes 0.
     */
    public static void nextPathPosition()
    {
        int position = getPathPosition();
        position++;

        if(position >= getPathLength(getPathIndex()))
        {
            position = 0;
        }

        getUnit(currentIndex).pathPosition = position;
    }

    /**
     * Wraps below zero to the last step: on a path of length 5, step 0 becomes 4.
     */
    public static void prevPathPosition()
    {
        int position = getPathPosition();

        if(--position < 0)
        {
            position = getPathLength(getPathIndex()) - 1;
        }

        getUnit(currentIndex).pathPosition = position;
    }

    public static int getPathLength(int path)
    {
        return pathNodes[offsetTable[path]];
    }

    /**
     * Out-of-range slots load -1, -1 and return false; an in-range slot returns false when its
     * stored x is -1.
     */
    public static boolean loadSlot(int slot, int[] target)
    {
        if((slot < 0) | (slot > 2))
        {
            target[0] = -1;
            target[1] = -1;
            return false;
        }
        else
        {
            target[0] = slotCoords[slot * 2];
            target[1] = slotCoords[slot * 2 + 1];
            return target[0] == -1 ? false : true;
        }
    }

    /**
     * Indices outside 0 to 2, including -1, are ignored without error.
     */
    public static void setSlot(int slot, int x, int y)
    {
        if((slot >= 0) & (slot < 3))
        {
            slotCoords[slot * 2] = x;
            slotCoords[slot * 2 + 1] = y;
        }
    }

    /**
     * For each of the four sides the unit's cell does not flag, it marks the neighbouring cell
     * with -1 when that cell is open and free. Then it reruns hasCandidates only for its side
     * effects. It uses cellPos as scratch, so coordinates a caller kept there are replaced.
     */
    public static void clearBlocked()
    {
        Widget unit = getUnit(currentIndex);
        int side = 0;

        while(true)
        {
            while(true)
            {
                if(side >= 4)
                {
                    hasCandidates();
                    return;
                }

                if(Config.cellFlag(unit.posX, unit.posY, side) == 0)
                {
                    cellPos[0] = unit.posX;
                    cellPos[1] = unit.posY;
                    int tile = Config.neighborTile(cellPos, side);

                    if(Config.isOpen(cellPos[0], cellPos[1], Config.tileSize) && isFreeAt(cellPos[0], cellPos[1], tile))
                    {
                        markCell(cellPos[0], cellPos[1], -1);
                    }
                }

                ++side;
            }
        }
    }

    /**
     * Draws the turn progress bar centred on x = 120, with its width set by the label text plus
     * 120 pixels.
     */
    public static void drawProgressBar(Graphics graphics)
    {
        GameCanvas.needsRepaint = true;
        name = translate("g15");

        // Returning on zero ready units also avoids a division by zero in the fill width.
        if(countReadyUnits() == 0)
        {
            return;
        }
        int barWidth = Assets.fonts[0].textWidth(name) + 120;
        int fontHeight = Assets.fonts[0].getFontHeight();

        graphics.setColor(5329233);
        graphics.fillRect(120 - barWidth / 2, 190, barWidth, fontHeight + 4);
        graphics.setColor(9479867);
        // The fill is aiProgress / countReadyUnits of the bar: width 200 with 3 of 4 units
        // gives 150 pixels.
        graphics.fillRect(120 - barWidth / 2, 190, aiProgress * barWidth / countReadyUnits(), fontHeight + 4);
        graphics.setColor(16777215);
        graphics.drawRect(120 - barWidth / 2, 190, barWidth, fontHeight + 4);
        // The label sits 2 pixels below the bar's top, inside the 4 pixels of padding added to the
        // font height.
        Assets.fonts[0].drawText(graphics, 120 - Assets.fonts[0].textWidth(name) / 2, 192, name);
    }

    /**
     * Reuses one record object for each write. The second argument pairs 6 with strings, 4 with
     * four-byte Integer values and 7 with byte arrays, and the third gives the value's length.
     * Records go out in a fixed order.
     */
    public static void writeConfig()
    {
        synchronized(current)
        {
            String version = "0.1";
            Widget record = new Widget(2, 6, version.length(), version);
            current.writeItem(record);
            record.init(4, 4, 4, new Integer(28));
            current.writeItem(record);
            record.init(8, 6, Config.pairSlots.length(), Config.pairSlots);
            current.writeItem(record);
            record.init(9, 6, Config.quadSlots.length(), Config.quadSlots);
            current.writeItem(record);
            record.init(25, 4, 4, new Integer(1));
            current.writeItem(record);
        }
    }

    /**
     * Writes the fixed header records and, only when buffer is set, a record 32 holding the
     * encoded save data.
     */
    public static void saveGame(byte[] data, int slot)
    {
        synchronized(current)
        {
            Widget record = new Widget(4, 4, 4, new Integer(31));
            current.writeItem(record);
            record.init(8, 6, Config.pairSlots.length(), Config.pairSlots);
            current.writeItem(record);
            record.init(25, 4, 4, new Integer(1));
            current.writeItem(record);

            if(buffer != null)
            {
                // Payload layout, all ints big-endian from DataOutputStream: gameId, slot, data
                // length, the data bytes, then a checksum or 0. Ten data bytes give 4+4+4+10+4 =
                // 26 bytes.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DataOutputStream dos       = new DataOutputStream(baos);

                try
                {
                    dos.writeInt(gameId);
                    dos.writeInt(slot);
                    dos.writeInt(data.length);
                    dos.write(data);

                    if(Config.useChecksum())
                    {
                        dos.writeInt(checksum(data));
                    }
                    else
                    {
                        dos.writeInt(0);
                    }
                }
                catch(Exception ignored)
                {
                }

                // Any exception is swallowed, so the payload holds whatever was written before it.
                byte[] payload = baos.toByteArray();
                byte[] encoded = encode(buffer, payload);
                record.init(32, 7, encoded.length, encoded);
                current.writeItem(record);
            }
        }
    }

    /**
     * Always writes records 29 (gameId), 30 (value) and 33 (code). withSlots adds the two
     * slot-string records before them and a one-byte record 34 after them.
     */
    public static void writeSettings(int code, int value, boolean withSlots)
    {
        synchronized(current)
        {
            String version = "0.1";
            Widget record = new Widget(2, 6, version.length(), version);
            current.writeItem(record);
            record.init(4, 4, 4, new Integer(35));
            current.writeItem(record);

            if(withSlots)
            {
                record.init(8, 6, Config.pairSlots.length(), Config.pairSlots);
                current.writeItem(record);
                record.init(9, 6, Config.quadSlots.length(), Config.quadSlots);
                current.writeItem(record);
            }

            record.init(29, 4, 4, new Integer(gameId));
            current.writeItem(record);
            record.init(30, 4, 4, new Integer(value));
            current.writeItem(record);
            record.init(33, 4, 4, new Integer(code));
            current.writeItem(record);

            if(withSlots)
            {
                byte[] marker = new byte[1];
                record.init(34, 7, marker.length, marker);
                current.writeItem(record);
            }
        }
    }
}
