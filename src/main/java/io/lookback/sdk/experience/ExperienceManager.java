/*
 * Keeps the in-memory list of recordings that live in subdirectories of a root directory. A new
 * recording gets a random UUID directory, and each addition posts an ExperienceUpdateEvent.
 * experienceList hands out a copy of the list, which getExperience searches without taking the
 * lock.
 */
package io.lookback.sdk.experience;

import io.lookback.sdk.ui.bus.ExperienceUpdateEvent;
import io.lookback.sdk.ui.bus.UiBus;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class ExperienceManager {
    private final File rootDir;
    private final List<Experience> experiences;
    private UiBus uiBus;

    public ExperienceManager(File aRootDir, UiBus bus) {
        rootDir = aRootDir;
        uiBus = bus;
        experiences = new ArrayList<>();
    }

    private Experience addToList(Experience experience) {
        experiences.add(experience);
        uiBus.post(new ExperienceUpdateEvent());
        return experience;
    }

    /**
     * No state file exists yet in the new directory, so the experience starts from default state.
     */
    private Experience createExperience() {
        String name = UUID.randomUUID().toString();
        File experienceDir = new File(rootDir, name);
        experienceDir.mkdirs();

        return Experience.experience(experienceDir, uiBus);
    }

    public synchronized Experience add(File experienceDir) {
        return addToList(Experience.experience(experienceDir, uiBus));
    }

    public synchronized List<Experience> experienceList() {
        return new ArrayList<>(experiences);
    }

    /**
     * Returns the first experience with a matching id, or null if none matches.
     */
    public Experience getExperience(String id) {
        Experience experience = null;
        for (Experience e : experienceList()) {
            if (e.getId().equals(id)) {
                experience = e;
                break;
            }
        }
        return experience;
    }

    public synchronized Experience newExperience() {
        return addToList(createExperience());
    }

    public synchronized File rootDir() {
        return rootDir;
    }
}
