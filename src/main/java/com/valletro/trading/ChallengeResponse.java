/*
 * Challenge reply; types 516 and 523 both become this class.
 */
package com.valletro.trading;

public class ChallengeResponse extends Response {

    public String getChallengeCode() {
        return get(60);
    }

    public String getChallengeData() {
        return get(61);
    }
}
