/*
 * One education block of a resume: institution, specialization and years of study.
 */
package com.example.unlimitedpossibilities12.job_search.resume;

/**
 * There is no constructor and no default values, so each field is null until its setter runs. Code
 * that prints a block must allow for that.
 */
public class Education {
    private String institutionName;
    private String specialization;
    private String years;

    public String getInstitutionName() {
        return institutionName;
    }

    public void setInstitutionName(String institutionName) {
        this.institutionName = institutionName;
    }

    public String getSpecialization() {
        return specialization;
    }

    public void setSpecialization(String specialization) {
        this.specialization = specialization;
    }

    /**
     * The years are kept as one free-text string, such as "2015-2019". Nothing here parses them or
     * checks their range.
     */
    public String getYears() {
        return years;
    }

    public void setYears(String years) {
        this.years = years;
    }
}
