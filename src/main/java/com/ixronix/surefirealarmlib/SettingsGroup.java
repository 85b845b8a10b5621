/*
 * Keeps a named group of settings in SharedPreferences under keys of the form groupName.pairName,
 * with every value stored as a string. A pair is either free text or one choice from allValues,
 * and a choice is kept in memory as its index. Each pair is loaded from systemSettings at most
 * once and then served from currValue or currString; writes update that cache and the editor
 * together. Lookups by name drop everything up to the first dot. The class only reads numPairs,
 * settingsPair, systemSettings, editor and groupName, so these must be assigned before any lookup.
 */
package com.ixronix.surefirealarmlib;

import android.content.SharedPreferences;

public class SettingsGroup {

    /**
     * Index-based methods are bounded by this count, while name-based lookups walk the whole
     * settingsPair array.
     */
    int numPairs;
    SharedPreferences systemSettings;
    SharedPreferences.Editor editor;
    String groupName;
    /**
     * Passed as the default to getString; when it comes back, the pair has no stored value and its
     * default is used.
     */
    final String noString="<VOID-NOSTRING>";

    /**
     * hasBeenRead covers whichever of currValue or currString the pair uses.
     */
    class SettingsPair {
        public boolean isString;
        public String name;
        public String defaultString;
        public int defaultValue;
        public String [] allValues;
        public int currValue;
        public String currString;
        public boolean hasBeenRead;
        /**
         * Indexed in parallel with allValues, so icon i belongs to value i.
         */
        public Integer [] enabledIcons;
        public Integer [] disabledIcons;

        SettingsPair(String name, String[] allValues, int defaultValue) {
            isString = false;
            this.name = name;
            this.allValues= allValues;
            this.defaultValue=defaultValue;
            hasBeenRead = false;
        }
        SettingsPair(String name, String[] allValues, int defaultValue, Integer [] enabledIcons, Integer [] disabledIcons) {
            isString = false;
            this.name = name;
            this.allValues= allValues;
            this.defaultValue=defaultValue;
            this.enabledIcons=enabledIcons;
            this.disabledIcons=disabledIcons;
            hasBeenRead = false;
        }
        /**
         * String pairs have no allValues or icons, and the index, count and icon lookups throw for
         * them.
         */
        SettingsPair(String name, String defaultString) {
            this.name=name;
            this.defaultString=defaultString;
            isString=true;
            hasBeenRead = false;
        }
    }
    SettingsPair settingsPair[];


    public SettingsGroup(){}


    /**
     * With true, each pair's current value is written back through setPair, so a pair with nothing
     * stored gets its default persisted, with one commit per pair. With false, nothing happens.
     */
    public void readAllFromSystem(boolean addToPairs) {
        if (addToPairs) {
            for (int loop = 0; loop < numPairs; loop++) {
                setPair(getPairName(loop), getPairValue(loop));
            }
        }
    }


    public int getNumPairs() { return numPairs; }

    public String getPairName(int pairIndex) {
        // Only the upper bound is checked; a negative index fails on the array access instead.
        if (pairIndex>=numPairs)
            throw new IllegalArgumentException("pairIndex "+Integer.toString(pairIndex)+" out of bounds");
        return getPairName(settingsPair[pairIndex]);
    }
    private String getPairName(SettingsPair settingsPair){
        return groupName+"."+settingsPair.name;
    }



    /**
     * Returns the number of possible values of a pair.
     * @param pairName pair name, optionally prefixed with the group name
     * @return number of values
     */
    public Integer getPairNumSettings(String pairName) {
        boolean found=false;
        // indexOf returns -1 when there is no dot, so substring(0) keeps the whole name; for
        // "a.b.c" only "a." is dropped and "b.c" is looked up.
        String pair=pairName.substring(pairName.indexOf(".")+1);
        Integer numSettings=0;
        // The loop does not break, so if two pairs share a name, the last one wins.
        for (SettingsPair loopSettingsPair : settingsPair) {
            if (loopSettingsPair.name.equals(pair)) {
                found=true;
                if (loopSettingsPair.isString) throw new IllegalArgumentException("icon not available on string type pairs");
                numSettings=loopSettingsPair.allValues.length;
            }
        }
        if (!found) throw new IllegalArgumentException("pairName "+pairName+" not found");
        return numSettings;
    }



    public Integer getPairIcon(String pairName, boolean isEnabled) {
        boolean found=false;
        String pair=pairName.substring(pairName.indexOf(".")+1);
        Integer iconInt=0;
        for (SettingsPair loopSettingsPair : settingsPair) {
            if (loopSettingsPair.name.equals(pair)) {
                found=true;
                if (loopSettingsPair.isString) throw new IllegalArgumentException("icon not available on string type pairs");
                // Uses the current choice's index, which loads the stored value on first use.
                if (isEnabled) iconInt=loopSettingsPair.enabledIcons[getCurrValue(loopSettingsPair)];
                else iconInt=loopSettingsPair.disabledIcons[getCurrValue(loopSettingsPair)];
            }
        }
        if (!found) throw new IllegalArgumentException("pairName "+pairName+" not found");
        return iconInt;
    }
    public Integer getPairIcon(String pairName, int valueIndex, boolean isEnabled) {
        boolean found=false;
        String pair=pairName.substring(pairName.indexOf(".")+1);
        Integer iconInt=0;
        for (SettingsPair loopSettingsPair : settingsPair) {
            if (loopSettingsPair.name.equals(pair)) {
                found=true;
                if (loopSettingsPair.isString) throw new IllegalArgumentException("icon not available on string type pairs");
                if (isEnabled) iconInt=loopSettingsPair.enabledIcons[valueIndex];
                else iconInt=loopSettingsPair.disabledIcons[valueIndex];
            }
        }
        if (!found) throw new IllegalArgumentException("pairName "+pairName+" not found");
        return iconInt;
    }

    private String getCurrString(SettingsPair settingsPair) {
        if (settingsPair.hasBeenRead) return settingsPair.currString;
        // The flag is set before the load, so later calls return the cached string without
        // touching systemSettings.
        settingsPair.hasBeenRead=true;
        String getString=systemSettings.getString(getPairName(settingsPair),noString);
        if (getString.equals(noString)) settingsPair.currString=settingsPair.defaultString;
        else settingsPair.currString=getString;
        return settingsPair.currString;
    }
    private String getCurrString(int settingsPairIndex) { return getCurrString(settingsPair [settingsPairIndex]);}

    private int getCurrValue( SettingsPair settingsPair) {
        if (settingsPair.hasBeenRead) return settingsPair.currValue;
        String getString=systemSettings.getString(getPairName(settingsPair),noString);
        // Example: nothing stored, allValues {"a","b"} and defaultValue 1 give currValue 1, which
        // the callers turn into "b".
        if (getString.equals(noString)) settingsPair.currValue=settingsPair.defaultValue;
        else {
            boolean found = false;
            int foundIndex = 0;
            int loop = 0;
            for (String pairString : settingsPair.allValues) {
                if (pairString.equals(getString)) {
                    found = true;
                    foundIndex = loop;
                }
                loop++;
            }
            // A stored string that is not among allValues throws on every read until it is
            // overwritten.
            if (!found) throw new IllegalArgumentException("pairValue " + groupName + "." + settingsPair.name + " not found");
            settingsPair.currValue=foundIndex;
        }
        // Marked read only once resolved, so a refused stored value is refused on every read.
        settingsPair.hasBeenRead = true;
        return settingsPair.currValue;
    }
    private int getCurrValue(int settingsPairIndex) { return getCurrValue(settingsPair[settingsPairIndex]);}

    public String getPairValue(int pairIndex) {
        if (pairIndex>=numPairs) throw new IllegalArgumentException("pairIndex "+Integer.toString(pairIndex)+" out of bounds");
        if (settingsPair[pairIndex].isString) return  getCurrString(pairIndex);
        else return settingsPair[pairIndex].allValues[getCurrValue(pairIndex)];
    }


    public String getPairValue(String whichPair) {
       boolean found=false;
        String pair=whichPair.substring(whichPair.indexOf(".")+1);
        String retString="";
        for (SettingsPair loopSettingsPair : settingsPair) {
            if (loopSettingsPair.name.equals(pair)) {
                found=true;
                if (loopSettingsPair.isString) retString=getCurrString(loopSettingsPair);
                else {
                    retString = loopSettingsPair.allValues[getCurrValue(loopSettingsPair)];
                }
            }
        }
        if (!found) throw new IllegalArgumentException("pairName "+whichPair+" not found");
        return retString;
    }
    public int getPairIndex(String whichPair) {
        boolean found=false;
        String pair=whichPair.substring(whichPair.indexOf(".")+1);
        int retInt=0;
        for (SettingsPair loopSettingsPair : settingsPair) {
            if (loopSettingsPair.name.equals(pair)) {
                found=true;
                if (loopSettingsPair.isString) throw new IllegalArgumentException("getPairIndex not valid for string type pairs");
                retInt = getCurrValue(loopSettingsPair);
            }
        }
        if (!found) throw new IllegalArgumentException("pairName "+whichPair+" not found");
        return retInt;
    }


    /**
     * Changes are only staged in the editor until commit() is called, although the in-memory cache
     * changes at once.
     */
    public void setPairNoCommit(String pairName, String newPairValue){
        setPairInternal(pairName, newPairValue, false);
    }

    public void commit(){
        editor.commit();
        }

    public void setPair(String pairName, String newPairValue){
        setPairInternal(pairName, newPairValue, true);
    }

    private void setPairInternal(String pairName, String newPairValue, boolean commit) {
        boolean found = false;
        boolean pairMatchesFound = false;
        // Only the stripped name is used from here on, so the prefix passed in never affects which
        // key is written.
        String pair = pairName.substring(pairName.indexOf(".") + 1);
        for (int loopIndex = 0; loopIndex < numPairs; loopIndex++) {
            if (settingsPair[loopIndex].name.equals(pair)) {
                found = true;
                if (settingsPair[loopIndex].isString) {
                    settingsPair[loopIndex].currString=newPairValue;
                    settingsPair[loopIndex].hasBeenRead=true; //really meaning currString hasBeenRead
                }
                else {
                    int foundIndex = 0;
                    int loop = 0;
                    for (String pairString : settingsPair[loopIndex].allValues) {
                        // Matching uses String.equals, so it is exact and case-sensitive.
                        if (pairString.equals(newPairValue)) {
                            pairMatchesFound = true;
                            foundIndex = loop;
                            settingsPair[loopIndex].currValue = foundIndex;
                            settingsPair[loopIndex].hasBeenRead = true;
                        }
                        loop++;
                    }
                    // Throws before anything is written to the editor, so an unknown choice leaves
                    // storage and the pair's cache unchanged; string pairs accept any value.
                    if (!pairMatchesFound) throw new IllegalArgumentException("pairValue "+pair+"."+newPairValue+" not found");
                }
            }
        }
        if (!found) throw new IllegalArgumentException("pairName "+pairName+" not found");
        // The value is stored under groupName plus the stripped name, so "x.volume" and "volume"
        // write the same key.
        editor.putString(groupName+"."+pair,newPairValue);
        if (commit) editor.commit();
    }

}
