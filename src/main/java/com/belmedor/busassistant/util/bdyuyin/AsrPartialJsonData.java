/*
 * Gson target for the JSON of a partial speech-recognition event. Field names match the JSON keys
 * exactly, so renaming a field stops that key from being filled. RecordUtil reads only result_type
 * and best_result from it.
 */
package com.belmedor.busassistant.util.bdyuyin;

import java.util.ArrayList;

public class AsrPartialJsonData {


    /**
     * RecordUtil compares this with "final_result"; it stays null when the key is absent.
     */
    private String result_type;

    private ArrayList<String> results_recognition;

    /**
     * Nested object that the same Gson call parses into OriginResult.
     */
    private OriginResult origin_result;

    /**
     * Taken by RecordUtil as the recognised text once result_type is "final_result".
     */
    private String best_result;

    private String error;

    public void setResults_recognition(ArrayList<String> results_recognition) {
        this.results_recognition = results_recognition;
    }

    public void setOrigin_result(OriginResult origin_result) {
        this.origin_result = origin_result;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setBest_result(String best_result) {
        this.best_result = best_result;
    }

    public void setResult_type(String result_type) {
        this.result_type = result_type;
    }

    public ArrayList<String> getResults_recognition() {
        return results_recognition;
    }

    public OriginResult getOrigin_result() {
        return origin_result;
    }

    public String getBest_result() {
        return best_result;
    }

    public String getError() {
        return error;
    }

    public String getResult_type() {
        return result_type;
    }
}
