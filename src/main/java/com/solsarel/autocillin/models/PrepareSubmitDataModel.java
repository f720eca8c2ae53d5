/*
 * Bundles the lookup data needed before submitting: provinces, regions, workshop regions,
 * workshops, survey questions and terms text. Each list is stored and returned by reference, so a
 * caller that changes a returned list changes this model's contents too.
 */
package com.solsarel.autocillin.models;

import java.util.ArrayList;

public class PrepareSubmitDataModel {
    private ArrayList<ProvinceModel> provinces;
    /**
     * regions and workshopRegions share the element type RegionModel but are separate lists;
     * filling one does not fill the other.
     */
    private ArrayList<RegionModel> regions;
    private ArrayList<SurveyQuestionModel> surveyQuestions;
    private String termsAndConditions;
    private ArrayList<RegionModel> workshopRegions;
    /**
     * All lists start as null rather than empty until their setters are called, so callers must
     * check for null before iterating.
     */
    private ArrayList<WorkshopModel> workshops;

    public ArrayList<ProvinceModel> getProvinces() {
        return provinces;
    }

    public ArrayList<RegionModel> getRegions() {
        return regions;
    }

    public ArrayList<SurveyQuestionModel> getSurveyQuestions() {
        return surveyQuestions;
    }

    public String getTermsAndConditions() {
        return termsAndConditions;
    }

    public ArrayList<RegionModel> getWorkshopRegions() {
        return workshopRegions;
    }

    public ArrayList<WorkshopModel> getWorkshops() {
        return workshops;
    }

    public void setProvinces(ArrayList<ProvinceModel> provinces) {
        this.provinces = provinces;
    }

    public void setRegions(ArrayList<RegionModel> regions) {
        this.regions = regions;
    }

    public void setSurveyQuestions(ArrayList<SurveyQuestionModel> surveyQuestions) {
        this.surveyQuestions = surveyQuestions;
    }

    public void setTermsAndConditions(String termsAndConditions) {
        this.termsAndConditions = termsAndConditions;
    }

    public void setWorkshopRegions(ArrayList<RegionModel> workshopRegions) {
        this.workshopRegions = workshopRegions;
    }

    public void setWorkshops(ArrayList<WorkshopModel> workshops) {
        this.workshops = workshops;
    }
}
