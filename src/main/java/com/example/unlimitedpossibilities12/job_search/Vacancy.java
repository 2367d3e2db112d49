/*
 * One vacancy found by the job search: its id, title, city, company, salary, the site it was found
 * on and its link. Serializable so it can travel in Intent extras; Gson sends it by these field
 * names inside the resume requests.
 */
package com.example.unlimitedpossibilities12.job_search;

import java.io.Serializable;

public class Vacancy implements Serializable {
    private int id;
    private String title;
    private String city;
    private String companyName;
    private String salary;
    private String siteName;
    private String url;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getCompanyName() {
        return companyName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getSalary() {
        return salary;
    }

    public void setSalary(String salary) {
        this.salary = salary;
    }

    public String getSiteName() {
        return siteName;
    }

    public void setSiteName(String siteName) {
        this.siteName = siteName;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return title + " (" + companyName + ", " + city + "), зарплата: " + salary +
                ", сайт: " + siteName + ", ID " + id + ", " + url;
    }
}
