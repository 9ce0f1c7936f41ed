/*
 * Persists the game's global flags as one Repository store of kind COMMAND; loadRepo and saveRepo
 * pass a record id to the base Repository, and the load/save overrides hand the store to
 * GameSaveIo only when the index is COMMAND.
 */
package com.app.storage;

import engine.util.rms.HashStore;
import engine.util.rms.RMSValidateException;
import engine.util.rms.Repository;

import me.gall.game.Refreshable;

public class CommandRepository extends Repository implements Refreshable {
    public static final int COMMAND = 1;
    
    public CommandRepository(String name) {
        super(name, COMMAND);
    }
    
    public void loadRepo(int id) {
        try {
            super.load(id);
        } catch (RMSValidateException e) {
            // A validation failure is printed and not rethrown, so loadRepo returns normally
            // either way.
            e.printStackTrace();
        }
    }
    
    public void saveRepo(int id) {
        super.save(id);
    }
    
    @Override
    protected void load(int index, HashStore store) {
        switch (index) {
        case COMMAND:
            try {
                GameSaveIo.loadGlobalFlags(store);
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            break;
        // Any index other than COMMAND leaves the store untouched.
        default:
            break;
        }
    }

    @Override
    public void save(int index, HashStore store) {
        switch (index) {
        case COMMAND:
            try {
                GameSaveIo.saveGlobalFlags(store);
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        default:
            break;
        }
    }
}
