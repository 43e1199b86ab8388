/*
 * Gson target for the origin_result object nested inside a partial recognition result. It holds
 * error fields, a description, corpus_no, err_no and sn, all as strings, plus a Result with two
 * word lists. Values come only from parsing or the setters, and nothing here checks or converts
 * them. Field names must stay equal to the JSON keys for Gson to fill them.
 */
package com.belmedor.busassistant.util.bdyuyin;

import java.util.ArrayList;

public class OriginResult {
    private String error;

    private String sub_error;

    private String desc;

    /**
     * Holds the word and uncertain_word lists; either list stays null when its key is missing from
     * the JSON.
     */
    class Result {
        public void setUncertain_word(ArrayList<String> uncertain_word) {
            this.uncertain_word = uncertain_word;
        }

        public void setWord(ArrayList<String> word) {
            this.word = word;
        }

        private ArrayList<String> uncertain_word;
        private ArrayList<String> word;

        public ArrayList<String> getUncertain_word() {
            return uncertain_word;
        }

        public ArrayList<String> getWord() {
            return word;
        }
    }

    private String corpus_no;

    /**
     * Kept as text, not a number, so any check on it has to compare strings.
     */
    private String err_no;

    private String sn;

    /**
     * Filled from the result key of origin_result.
     */
    private Result result;

    public void setError(String error) {
        this.error = error;
    }

    public void setSub_error(String sub_error) {
        this.sub_error = sub_error;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public void setCorpus_no(String corpus_no) {
        this.corpus_no = corpus_no;
    }

    public void setErr_no(String err_no) {
        this.err_no = err_no;
    }

    public void setSn(String sn) {
        this.sn = sn;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public Result getResult() {
        return result;
    }

    public String getCorpus_no() {
        return corpus_no;
    }

    public String getErr_no() {
        return err_no;
    }

    public String getSn() {
        return sn;
    }

    public String getDesc() {
        return desc;
    }

    public String getError() {
        return error;
    }

    public String getSub_error() {
        return sub_error;
    }
}
