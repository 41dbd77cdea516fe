/*
 * Runs REST calls for a test run from a stream of commands. processCmd stores request state in
 * fields: URL, content type, basic auth, headers, query values, URL params, form fields, file
 * fields, a JSON body and the expected status. A GET, POST, PUT or DELETE command builds a Unirest
 * request from that state, keeps the reply in lastResponse and then resets the per-request state.
 * assignValue and evalContent read lastResponse, so a request command has to run before them.
 * Failures are reported through the TestTrack, while headers, content type and basic auth carry
 * over between requests until cleared.
 */
package com.garrerel.gobqa.impl;

import com.mashape.unirest.http.HttpResponse;
import com.mashape.unirest.http.Unirest;
import com.mashape.unirest.request.HttpRequest;
import com.mashape.unirest.request.HttpRequestWithBody;
import com.mashape.unirest.request.body.MultipartBody;

import java.io.File;
import java.nio.file.Paths;
import java.util.Enumeration;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * Class to implement Interactions from the tool with Rest APIs
 */
public class RestOperations {

    // TEST TRACK
    //-------------------------
    private TestTrack track;

    /**
     * The track receives every debug and fail message this class produces; setTrack can swap it
     * later.
     */
    public RestOperations(TestTrack passTrack) {
        track = passTrack;
    }

    /** The instance is shared by the whole run: each step hands it the track of the running case. */
    void setTrack(TestTrack passTrack) { track = passTrack; }

    //-------------------------
    // Rest OPERATIONS
    //-------------------------
    private enum Op {POST, GET, DELETE, PUT};

    /**
     * A null basicAuth field means requests are sent without basic auth; a non-null one is applied
     * to every request until CLEAN_BASICAUTH.
     */
    private class BasicAuth {
        String username;
        String password;
    }
    // globals to be populated

    private String generatedJSON = null;
    /**
     * Set by the URL command or by a non-blank value on a request command; cleanStuff nulls it
     * after every request, so each request needs one of the two.
     */
    private String url = null;
    /**
     * Unlike the fields below, cleanStuff does not reset this, so it applies to every later
     * request; it is sent as a content-type header only while non-null.
     */
    private String contentType = null;
    private BasicAuth basicAuth;
    /**
     * Not reset by cleanStuff, so these headers go on every later request until CLEAN_HEADER
     * replaces the whole set.
     */
    private Properties headers = new Properties();
    /**
     * Passed to Unirest through queryString; they are reset after each request.
     */
    private Properties query = new Properties();
    /**
     * RestRequest concatenates these by hand into a "?name=value&..." suffix on the URL, without
     * encoding; for a GET, any entry here makes getRestRequest fail without sending.
     */
    private Properties params = new Properties();
    /**
     * A non-empty set turns a POST, PUT or DELETE into a multipart request.
     */
    private Properties fields = new Properties();
    /**
     * Maps a multipart field name to a file path, resolved when the request is built.
     */
    private Properties fieldsFile = new Properties();
    /**
     * Starts at 200 and goes back to 200 after each request, so EXPECTED_STATUS covers only the
     * next request.
     */
    private ExpectedStatus expectedStatus = new ExpectedStatus();

    /**
     * Read by PRINT, assignValue and evalContent; it is nulled when a request starts, so a send
     * that fails leaves it null, not holding the previous reply.
     */
    private HttpResponse<String> lastResponse = null;

    /**
     * Commands are matched on objectType, trimmed and case-insensitive. Builder commands only
     * store state, and GET, POST, PUT and DELETE send a request built from that state.
     */
    public void processCmd(Properties p, String objectName, String objectType, String value) {
        // A null objectType throws NullPointerException here, before any case is matched.
        switch (objectType.toUpperCase().trim()) {

            // ******** Request building
            case "BODY":
                    try {
                        // Parsing and re-serialising both checks the syntax and compacts the text,
                        // e.g. "{ \"a\" : 1 }" becomes {"a":1}; a top-level JSON array is
                        // rejected, and on failure the earlier body is kept.
                        JSONObject jsonObject = new JSONObject(value);
                        generatedJSON = jsonObject.toString();
                    } catch (JSONException e) {
                        track.fail("Error al compilar el BODY:" + value + ":" + e.getMessage());
                    }
                    break;
            // ******** Auxliares
            case "PRINT":
                if(lastResponse != null) {
                    track.debug("Last Response,Status:" + lastResponse.getStatus() + "-" + lastResponse.getStatusText());
                    track.debug("Last Response,Headers:" + lastResponse.getHeaders().toString());
                    track.debug("Last Response,Body:");
                    if (lastResponse.getBody() != null) {
                        // A JSON object body is printed with an indent of 4, any other body as it came.
                        try {
                            track.debug(new JSONObject(lastResponse.getBody()).toString(4));
                        } catch (JSONException e) {
                            track.debug(lastResponse.getBody());
                        }
                    }else{
                        track.debug("(null)");
                    }
                }else{ track.debug("LastResponse is Null");}
                break;
            case "URL":
                url = value.trim();
                break;
            case "CONTENT_TYPE":
                contentType = value.trim();
                break;
            case "BASICAUTH":
                // objectName carries the user name and value the password; a new BASICAUTH
                // replaces any earlier pair.
                basicAuth = new BasicAuth();
                basicAuth.username = objectName.trim();
                basicAuth.password = value.trim();
                break;
            case "CLEAN_BASICAUTH":
                basicAuth = null;
                break;
            // setProperty replaces an earlier entry with the same trimmed name, so only the last
            // value given for a name is sent.
            case "ADD_QUERY": { // variable scope for the definition
                query.setProperty(objectName.trim(), value.trim());
            } break;
            case "ADD_PARAM": { // variable scope for the definition
                params.setProperty(objectName.trim(), value.trim());
            }
            break;
            case "ADD_FIELD": { // variable scope for the definition
                fields.setProperty(objectName.trim(), value.trim());
            }
            break;
            case "ADD_FIELD_FILE":{
                fieldsFile.setProperty(objectName.trim(), value.trim());
            }
            break;
            case "DEFAULT_HEADER":
                // Default headers are global Unirest settings: they go on every later request made
                // through Unirest, not only from this class, and CLEAN_DEFAULT_HEADER removes all
                // of them at once.
                Unirest.setDefaultHeader(objectName.trim(), value.trim());
                break;
            case "CLEAN_DEFAULT_HEADER":
                Unirest.clearDefaultHeaders();
                break;
            case "ADD_HEADER": { // variable scope for the definition
                headers.setProperty(objectName.trim(), value.trim());
            } break;
            case "CLEAN_HEADER":
                headers = new Properties();
                break;
            case "EXPECTED_STATUS":
                // value is not trimmed here, unlike the other cases, so " 201" throws
                // NumberFormatException.
                expectedStatus.set(Integer.parseInt(value));
                break;
            // ******  OPERATION
            case "DELETE":
            case "POST":
            case "PUT":
            case "GET": {
                // A blank value keeps the URL from an earlier URL command; one of the two must
                // have set it, since url is trimmed next.
                if(value != null && "".compareTo(value.trim()) != 0) url = value; // If value is passed, it replaces previous value
                url = url.trim();
                // Clearing first means a send that fails leaves lastResponse null, so later checks
                // never read the previous reply.
                lastResponse = null;
                // POST, PUT and DELETE share RestRequest, while GET goes to getRestRequest, which
                // accepts no body or params.
                switch (objectType.toUpperCase().trim()) {
                    case "DELETE":
                        lastResponse = RestRequest(Op.DELETE,generatedJSON, url, contentType);
                        break;
                    case "GET":
                        lastResponse = getRestRequest(generatedJSON, url, contentType);
                        break;
                    case "POST":
                        lastResponse = RestRequest(Op.POST,generatedJSON, url, contentType);
                        break;
                    case "PUT":
                        lastResponse = RestRequest(Op.PUT,generatedJSON, url, contentType);
                        break;
                }
                // Runs after every send, so query, params, fields, file fields, body, URL and
                // expected status never leak into the next request.
                cleanStuff();
            }
            break;
            default:
                track.fail("The REST type of action '"+objectType+"' has not been recognized");
                break;
        }
    }

    // cleanStuff only cleans generic stuff
    private void cleanStuff(){
        // Non-empty sets are replaced with fresh objects, and empty ones are left as they are.
        if(!query.isEmpty()){query = new Properties();}
        if(!params.isEmpty()){params = new Properties();}
        if(!fields.isEmpty()){fields = new Properties();}
        if(!fieldsFile.isEmpty()){fieldsFile = new Properties();}
        generatedJSON = null;
        url = null; //It should always be set
        expectedStatus.clean();
    }

    // Generic rest request for POST, PUT and DELETE
    private HttpResponse<String> RestRequest(Op operation, String json, String url, String contentType){
        HttpResponse<String> response = null;
        String paramUrl = "";

        // Builds the URL suffix from params, e.g. a=1 and b=2 give "?a=1&b=2"; the pair order
        // follows the Properties enumeration, and the URL is assumed to carry no query yet.
        Enumeration e = params.propertyNames();
        while (e.hasMoreElements()) {
            String paramName = (String) e.nextElement();
            String value = params.getProperty(paramName);
            if( "".compareTo(paramUrl) == 0 ){
                paramUrl = "?";
            }else{
                paramUrl = paramUrl + "&";
            }
            paramUrl = paramUrl + paramName + "=" + value;
            track.debug("paramUrl:" + paramUrl);
        }
        try {
            // Even without a JSON body, any params, fields or file fields send the request down
            // the second branch.
            if(json == null && params.isEmpty() && fields.isEmpty() && fieldsFile.isEmpty() ) { // Request without body

                HttpRequestWithBody body = null;
                if (operation == Op.POST)   body = Unirest.post(url + paramUrl);
                if (operation == Op.DELETE)   body = Unirest.delete(url + paramUrl);
                if (operation == Op.PUT)   body = Unirest.put(url + paramUrl);
                // Each step wraps the previous request, so content type, basic auth, headers and
                // query values all end up on the one authRequest that is sent.
                HttpRequest typedRequest =  contentType != null ? body.header("content-type", contentType ): body;
                HttpRequest authRequest = basicAuth != null ? typedRequest.basicAuth(basicAuth.username, basicAuth.password) : typedRequest;
                e = headers.propertyNames();
                while (e.hasMoreElements()) {
                    String headName = (String) e.nextElement();
                    String value = headers.getProperty(headName);
                    authRequest = authRequest.header(headName, value);
                }

                e = query.propertyNames();
                while (e.hasMoreElements()) {
                    String queryName = (String) e.nextElement();
                    String value = query.getProperty(queryName);
                    authRequest = authRequest.queryString(queryName, value);
                }
                try {
                    // asString blocks until the reply arrives; a transport error is reported with
                    // getUrl, which includes the query values added above.
                    response = authRequest.asString();
                } catch (Exception ex) {
                    track.fail("Postrequest:Error during call Api Rest op from URL::" + authRequest.getUrl() + "' \n" + ex.getMessage());
                }
            }else { // Body, parameters or fields are present

                // Same setup as the branch above, but kept as HttpRequestWithBody so that fields
                // or a body can still be attached.
                HttpRequestWithBody postRequest = null;
                if (operation == Op.POST)   postRequest = Unirest.post(url + paramUrl);
                if (operation == Op.DELETE)   postRequest = Unirest.delete(url + paramUrl);
                if (operation == Op.PUT)   postRequest = Unirest.put(url + paramUrl);
                postRequest = contentType != null ? postRequest.header("content-type", contentType) : postRequest;
                postRequest = basicAuth != null ? postRequest.basicAuth(basicAuth.username, basicAuth.password) : postRequest;
                e = headers.propertyNames();
                while (e.hasMoreElements()) {
                    String headName = (String) e.nextElement();
                    String value = headers.getProperty(headName);
                    postRequest = postRequest.header(headName, value);
                }

                // The first field turns postRequest into a multipart body, and later fields and
                // files are added to that same MultipartBody.
                MultipartBody mpb = null;
                e = fields.propertyNames();
                while (e.hasMoreElements()) {
                    String fieldName = (String) e.nextElement();
                    String value = fields.getProperty(fieldName);
                    track.debug("Field-Value:" + fieldName + ":" + value);
                    if(mpb == null) {
                        mpb = postRequest.field(fieldName, value);
                    }else{
                        mpb = mpb.field(fieldName, value);
                    }
                }
                e = fieldsFile.propertyNames();
                while (e.hasMoreElements()) {
                    String fieldName = (String) e.nextElement();
                    String relativeFileName = fieldsFile.getProperty(fieldName);
                    // The path goes through Paths.get, and a relative path is then resolved
                    // against the working directory of the process when File is read.
                    relativeFileName = Paths.get(relativeFileName).toString();
                    File file = new File(relativeFileName);
                    track.debug("Field-Value:" + fieldName + ":" + relativeFileName );
                    if(mpb == null) {
                        mpb = postRequest.field(fieldName, file);
                    }else{
                        mpb = mpb.field(fieldName, file);
                    }
                }
                // Query values are added to postRequest; if a multipart body already exists, a
                // fail is reported for every query entry.
                e = query.propertyNames();
                while (e.hasMoreElements()) {
                    String queryName = (String) e.nextElement();
                    String value = query.getProperty(queryName);
                    if (mpb != null) {
                        track.fail("A QueryString and a MultiPart messaje are being used in the same postCase not covered. " +
                                "Check if it is an error or the tool should be changed ");
                    }
                    postRequest = postRequest.queryString(queryName, value);
                }
                try {
                    // Multipart wins over the JSON body, and the JSON body over an empty one, so a
                    // BODY given together with fields is not sent.
                    if (mpb != null)
                        response = mpb.asString();
                    else if(json != null) {
                        response = postRequest.body(json).asString();
                    }else{
                        response = postRequest.asString();
                    }

                } catch (Exception ex) {
                    track.fail("Postrequest:Error during call Api Rest op from URL::" + postRequest.getUrl() + "' \n" + (response == null ? "" : response.getStatus() + response.getStatusText()) + "\n" + ex.getMessage());
                }
            }
        }catch (Exception ex){
            track.fail("Postrequest:Error during call Api Rest op from URL::" + url + "' \n" + ex.getMessage());
        }
        // Only an exact match with the expected code passes, e.g. a 201 reply fails under the
        // default of 200 unless EXPECTED_STATUS 201 was set; no check runs when no reply arrived.
        if ( response != null &&  !expectedStatus.isExpected(response.getStatus())) {
            track.fail("Request Error during Api Call." + response.getStatus() + ":" + response.getStatusText() + "\n" + response.getBody());
        }
        return response;
    }

    /**
     * GET is sent only when there is no JSON body and no params; fields and file fields are
     * ignored, while headers, query values, content type and basic auth are applied as in
     * RestRequest.
     */
    private HttpResponse<String> getRestRequest(String json, String url, String contentType) {
        HttpResponse<String> response = null;
        try {
            // A JSON body or any param makes this fail at once, without sending a request.
            if (json == null && params.isEmpty() ) {
                HttpRequest getRequestNoBody = Unirest.get(url);
                getRequestNoBody = contentType != null ?  getRequestNoBody.header("content-type", contentType ) : getRequestNoBody;
                getRequestNoBody = basicAuth != null ? getRequestNoBody.basicAuth(basicAuth.username, basicAuth.password) : getRequestNoBody;

                Enumeration e = headers.propertyNames();
                while (e.hasMoreElements()) {
                    String headName = (String) e.nextElement();
                    String value = headers.getProperty(headName);
                    getRequestNoBody = getRequestNoBody.header(headName, value);
                }

                e = query.propertyNames();
                while (e.hasMoreElements()) {
                    String queryName = (String) e.nextElement();
                    String value = query.getProperty(queryName);
                    getRequestNoBody = getRequestNoBody.queryString(queryName, value);
                }
                try {
                    response = getRequestNoBody.asString();
                } catch (Exception ex) {
                    track.fail("Getrequest:Error during call Api Rest op from URL::" + getRequestNoBody.getUrl() + "' \n" + ex.getMessage());
                }
            }else{
                track.fail("Check the code: there is a GET rest operation with a body or a parameter that has been called");
            }
        }catch (Exception ex){
            track.fail("GetRequest: Error during call Api Rest op from URL:" + url + ex.getMessage());
        }
        // Uses the same exact-match rule on the status as RestRequest.
        if( response != null &&  !expectedStatus.isExpected(response.getStatus())) {
            track.fail("Request Error during Api Call." + response.getStatus() + ":" + response.getStatusText() + "\n" + response.getBody());
        }
        return response;
    }

    // Small CLASS to define the basics of what is expected
    private class ExpectedStatus{
        /**
         * Holds a single exact code; there are no ranges or lists of accepted codes.
         */
        private int expectedStatus;
        private final static int STATUS_OK = 200;

        /**
         * The constructor and cleanStuff both go through clean, so a fresh instance and a reset
         * one both expect 200.
         */
        public ExpectedStatus() {
            clean();       // Default initialization
        }

        private boolean isExpected(int opStatus){ return opStatus == expectedStatus;}
        private void set(int opStatus){ expectedStatus = opStatus;}
        private void clean(){ expectedStatus = STATUS_OK; }
    }

    // ASSIGN CAPTURED VALUE
    //------------------------------------
    public void assignValue( Properties p, String variableToBeAssigned, String objectType, String objectName, Variables variables ) {
        // Stays null unless resolveExpression succeeds, and that null is what sends control to the
        // "not assigned" failure below.
        String capturedValue = null;

        if(objectType == null){
            track.fail("The object type should be 'FROM_LAST_REST_RESPONSE'");
        }
        // The type is trimmed and upper-cased before the compare, so " from_last_rest_response" is
        // accepted.
        if ("FROM_LAST_REST_RESPONSE".compareTo(objectType.trim().toUpperCase()) != 0) {
            track.fail("object type not Recognized, it should be FROM_LAST_REST_RESPONSE'");
        }

        try {
            // objectName is a path evaluated by resolveExpression against the last response body.
            capturedValue = resolveExpression(objectName, lastResponse.getBody()).toString();
        }catch (JSONException e){
            track.fail(e.getMessage());
        }

        if(variableToBeAssigned == null ){ variableToBeAssigned = ""; } // To avoid null pointer exception

        if (capturedValue != null) {
            variables.assignValue(variableToBeAssigned, capturedValue);
        }else{
            track.fail(  "Variable "+variableToBeAssigned+" not assigned.. Unable to obtain Json Object:" + (objectName == null ? "":objectName) );
        }
    }

    // In Json, subIndx start on zero
    private String resolveExpression(String expr, String jsObjects ){
        // Walks a dotted path through a JSON object body: "data.items[1].name" descends into data,
        // takes element 1 of the array items, then returns the string form of name;
        // "items[id=7].name" picks the first element whose id reads "7" as a string. A body whose
        // top level is not a JSON object throws JSONException.
        JSONObject jsonObject = new JSONObject(jsObjects);
        String parsedExpression = "";
        String[] expression = expr.split("\\.");
        // Every segment but the last is a step down the tree; a one-segment expression skips the
        // loop and reads the key straight from the root object.
        for ( int i = 0; i < expression.length - 1; i++ ) {
            try {
                if(expression[i].contains("[") ) { // Indexed expression
                    String[] index = expression[i].split("\\[");
                    // Drops the last character of the bracket part, taken to be the closing "]",
                    // e.g. "1]" becomes "1".
                    index[1] = index[1].substring(0, index[1].length()-1);
                    String campo = index[0];
                    String condicion = index[1];
                    if (condicion.contains("=")){
                        // The attribute and the value to find are split at "=", and both sides are
                        // compared as strings, using toString on the attribute's value.
                        String[] aux = condicion.split("=");
                        String nombreAttributo = aux[0];
                        String valorBuscar = aux[1];

                        JSONArray jsonArray =  jsonObject.getJSONArray(index[0]);
                        boolean found = false;
                        for( int j = 0; j < jsonArray.length(); j++ ){
                            JSONObject jsonIndx = jsonArray.getJSONObject(j);
                            // The break keeps the first match, so duplicates later in the array
                            // are never reached.
                            if( jsonIndx.get(nombreAttributo).toString().compareTo(valorBuscar) == 0 ){
                                jsonObject = jsonIndx;
                                found = true;
                                break;
                            }
                        }
                        if(!found){track.fail("Unable to resolve subindex expression" +
                                ".Atribute:'"+nombreAttributo+"'  searched value:'"+ valorBuscar + "'" );}

                    }else {
                        JSONArray jsonArray;
                        jsonArray = jsonObject.getJSONArray(campo);
                        int subIndx = Integer.parseInt(condicion);
                        // Only a too-large index is caught here; a negative one reaches
                        // getJSONObject, which throws JSONException, and that is reported by the
                        // catch below.
                        if (subIndx >= jsonArray.length()) {
                            track.fail("Invalid Subindex value. Too large");
                        } else {
                            jsonObject = jsonArray.getJSONObject(subIndx);
                        }
                    }
                }else {
                    jsonObject = jsonObject.getJSONObject(expression[i]);
                }
            }catch (JSONException e ){
                track.fail( "Failed when evaluating:" + parsedExpression + "." + expression[i] + " Exception Message:"+ e.getMessage());
            }
            // Records the path walked so far, e.g. ".data.items[1]", so that a failure message
            // shows where evaluation stopped.
            parsedExpression = parsedExpression + "." + expression[i];
        }
        // The last segment is read as a plain key, so it cannot take a bracket index; a missing
        // key throws JSONException, which assignValue reports.
        return jsonObject.get(expression[expression.length - 1]).toString();
    }

    // DEPRECATED
    private JSONObject DEPRECATEDresolveExpression(String expr, String jsObjects ){
        String[] firstAttrSimple = jsObjects.split("[\\.]");
        String[] firstAttrVector = jsObjects.split("[\\[]");
        if(firstAttrSimple[0].length() == firstAttrVector[0].length()){ //From Begin to subIndex
            JSONObject jsonObject = new JSONObject(jsObjects);
            return jsonObject.getJSONObject(firstAttrSimple[0]);
        }else{
            if( firstAttrSimple.length < firstAttrVector.length ){
                JSONObject jsonObject = new JSONObject(jsObjects);
            }

        }
        return new JSONObject("");
    }


    // EVAL CONTENT
    // This should receive the value and the type of object
    //------------------------------------
    public boolean evalContent(String value, String objectType, String evaluation){
        // Returns true only when the check passes; otherwise the failure goes to the track and
        // false is returned.
        if(objectType == null){
            track.fail("The object type should be 'FROM_LAST_REST_RESPONSE'");
        }
        if("FROM_LAST_REST_RESPONSE".compareTo(objectType.trim().toUpperCase()) != 0 ){
            track.fail("object type not Recognized, it should be FROM_LAST_REST_RESPONSE'");
        }

        if( lastResponse.getBody() != null ){
            // evaluation is upper-cased but not trimmed, so " CONTAINS" falls to the default case.
            switch (evaluation.toUpperCase()) {
                case "CONTAINS": {
                    // A plain substring search on the raw body text, so it matches across JSON
                    // keys and values alike.
                    if(lastResponse.getBody().contains(value)){
                        return true;
                    }else{
                        track.fail( "Contains: In last REST operation we expected to find '" +
                                (value == null ? "" : value  ) + "' inside, but we found this instead:" + lastResponse.getBody());

                    }
                }
                break;
                case "NOT_CONTAINS": {
                    // Passes only when the substring is absent anywhere in the raw body.
                    if(!lastResponse.getBody().contains(value)){
                        return true;
                    }else{
                        track.fail( "Not Contains: In last REST operation we DIDN'T expected to find '" +
                                (value == null ? "" : value  )  + "', but we found it among this content:" + lastResponse.getBody());
                    }
                }
                break;
                default:
                    track.fail("Rest Eval Content: Invalid evaluation:'"+evaluation+"'");
                    break;
            }
        }else{
            track.fail("Last Rest operation didn't bring any 'body' to evaluate.");
        }
        return false;
    }
}
