/*
 * The resume filled in on ResumeActivity: contacts, objective, education and work blocks, and the
 * languages, skills and achievements texts. The two lists start empty and are filled through their
 * getters.
 */
package com.example.unlimitedpossibilities12.job_search.resume;

import java.util.ArrayList;
import java.util.List;

/**
 * Every String field starts null. The two lists start as empty ArrayLists and are never null,
 * because no setter can replace them.
 */
public class Resume {
    private String fullName;
    private String email;
    private String phone;
    private String city;
    private String objective;
    /**
     * Neither list has a setter. Blocks are added by calling getEducationList().add(...) or
     * getWorkExperienceList().add(...). The lists keep the order of insertion, so blocks come back
     * in the order they were added.
     */
    private List<Education> educationList = new ArrayList<>();
    private List<WorkExperience> workExperienceList = new ArrayList<>();
    /**
     * Languages, skills and achievements are each a single string rather than a list, so several
     * entries have to share one text.
     */
    private String languages;
    private String skills;
    private String achievements;

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getObjective() {
        return objective;
    }

    public void setObjective(String objective) {
        this.objective = objective;
    }

    /**
     * Returns the field itself, not a copy. Adding to or clearing the returned list changes this
     * resume directly.
     */
    public List<Education> getEducationList() {
        return educationList;
    }

    public List<WorkExperience> getWorkExperienceList() {
        return workExperienceList;
    }

    public String getLanguages() {
        return languages;
    }

    public void setLanguages(String languages) {
        this.languages = languages;
    }

    public String getSkills() {
        return skills;
    }

    public void setSkills(String skills) {
        this.skills = skills;
    }

    public String getAchievements() {
        return achievements;
    }

    public void setAchievements(String achievements) {
        this.achievements = achievements;
    }
}
