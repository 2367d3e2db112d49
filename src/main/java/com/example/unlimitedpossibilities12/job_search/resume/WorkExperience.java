/*
 * One work block of a resume: company, position and period.
 */
package com.example.unlimitedpossibilities12.job_search.resume;

/**
 * Like Education, this class has no constructor, and all three fields stay null until set.
 */
public class WorkExperience {
    private String companyName;
    private String position;
    private String period;

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    /**
     * The period is free text and is neither parsed nor checked.
     */
    public String getPeriod() {
        return period;
    }

    public void setPeriod(String period) {
        this.period = period;
    }
}
