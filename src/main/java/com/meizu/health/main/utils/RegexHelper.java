/*
 * Static text utilities built on java.util.regex and standard parsers: phone-number extraction,
 * Chinese-character and email checks, number and JSON checks, and a sensitive-word filter. The
 * filter path runs containSensitiveWord, then initSensitWordPattern (file or stream), then
 * makePattern, then doFilter. The word list is compiled once into the shared static
 * sensitWordPattern and reused by every later call. The other checks keep no state. getInstance
 * lazily creates an instance, although every method besides the constructor is static.
 */
package com.meizu.health.main.utils;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Regular expression helper class
 *
 */
public class RegexHelper {
    
    
    /**
     * Compiled alternation of all sensitive words, shared by both containSensitiveWord overloads;
     * it stays null until a load produces a non-null pattern.
     */
    private static Pattern sensitWordPattern = null;
    private static RegexHelper mRegexHelper;
   
    
    private RegexHelper(){
        
    }
    
    /**
     * Creates the instance on first call without locking and returns the same object afterwards.
     */
    public static RegexHelper getInstance(){
        if(mRegexHelper == null){
            mRegexHelper = new RegexHelper();
        }
       
        return mRegexHelper;
    }
    
    
    /**
     * Extract phone numbers from a string. Dashes are removed from numbers written with "-",
     * and the first area code found is prepended to plain numbers that are not 11 digits long. <br>
     * For example: 123-1234567 will be handled to 1231234567, support short number such as 123 <br>
     * @param strPhoneNumber the text to search
     * @return: The extracted phone numbers as an array, or null if none is found <br>
     */
    public static String[] parsePhoneNumbers(String strPhoneNumber) {
        // A null argument throws on the replaceAll call below, and an empty string ends with a
        // null result.
        String strTemp = strPhoneNumber;
        
        // Replace all the brackets can improve the accuracy of the regular expression to extract phone number
        strTemp = strTemp.replaceAll("\\(|\\)", "");
        
        // Captures 1 to 5 digits that start the text or follow a non-digit and are followed by
        // dashes and more digits; for "call 010-1234567" group 1 is "010".
        String strPattern = "(?<=^|\\D)\\(?(\\d{1,5})\\)?(?=\\-+\\d+)";
        Pattern pattern = Pattern.compile(strPattern);
        Matcher matcher = pattern.matcher(strTemp);
        String strPhoneCode = null;
        // Only the first area code found is used as the prefix for the whole text.
        while (matcher.find()) {
            // get the area code in the form of all digits, with the "-" will be ignored
            strPhoneCode = matcher.group(1);
            if (!TextUtils.isEmpty(strPhoneCode)) {
                System.out.println("find region : " + strPhoneCode);
                break;
            }
        }
        
      
        // The first alternative matches dashed numbers such as "010-1234567", and the second
        // matches plain digit runs; both must not touch another digit or dash. So "123456-7"
        // yields nothing, because six leading digits are too many for the dashed form and a plain
        // run may not sit next to a dash.
        strPattern = "(?<!\\d|\\-)\\(?\\d{1,5}\\)?(\\-+\\d+)+(?!\\d|\\-)|(?<!\\d|\\-)\\d+(?!\\d|\\-)";
        pattern = Pattern.compile(strPattern);
        matcher = pattern.matcher(strTemp);
        String[] strPhones = null;
        List<String> lstTemp = new ArrayList<String>();
        String strResult = null;
        while (matcher.find()) {
            strResult = matcher.group(0);
            if (strResult != null && strResult.trim().length() > 0) {
                // Dashed numbers are only joined, e.g. "010-1234567" becomes "0101234567".
                if (strResult.contains("-"))
                    strResult = strResult.replaceAll("-", "");
                else if (!TextUtils.isEmpty(strPhoneCode)) {
                    // 11-digit runs are kept as they are, while any other length gets the area
                    // code in front: with area code "010", "1234567" becomes "0101234567".
                    if (strResult.trim().length() != 11)
                        strResult = strPhoneCode + strResult;
                }
                lstTemp.add(strResult);
            }
        }
        
        // Matches are returned in the order they appear in the text.
        if (lstTemp.size() > 0) {
            strPhones = new String[lstTemp.size()];
            strPhones = lstTemp.toArray(strPhones);
        } else {
            strPhones = null;
            System.out.println("no phone number!");
        }
      
        return strPhones;
    }
    
    
    /**
     * Counts as Chinese only chars from 0x4E00 to 0x9FA5 inclusive, part of the CJK Unified
     * Ideographs block.
     */
    public static boolean isChinese(char c) { 
        return c >= 0x4E00 &&  c <= 0x9FA5;
    } 
    
    
    /**
     * Returns false for null or empty input and true at the first char that isChinese accepts.
     */
    public static boolean containsChinese(String s) {  
        boolean bContaions = false;
        if(!TextUtils.isEmpty(s)){
            for (int i = 0; i < s.length(); i++) {  
                if (isChinese(s.charAt(i)))  
                    return true;  
            }  
        }
        return bContaions;  
    }  
    
    //Check if it is a correct format of email
    public static boolean isEmailFormat(String email){
        boolean bCorrect =false;
        
        if (TextUtils.isEmpty(email))
            bCorrect = false;
        else{
            String regex ="^[a-z0-9A-Z]([-|\\.]?[a-z0-9A-Z])+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";
            Pattern p = Pattern.compile(regex);
            Matcher m =p.matcher(email);
            bCorrect = m.matches();
        }
        return bCorrect;
    }	
	
    // Builds an alternation of all words, allowing whitespace between their characters
    private static String makePattern(List<String> wordList){
        if(wordList != null && wordList.size() > 0){
            
            Iterator<String> iterator = wordList.iterator();
            // Builds "(w1|w2|...)": each char is quoted so regex metacharacters match literally,
            // and "\s*" lets whitespace sit between chars. For ["ab","c"] the result is
            // "(\Qa\E\s*\Qb\E|\Qc\E)".
            StringBuffer strBuffer = new StringBuffer(1024);
            int nLength, nIndex = 0, nTotal = wordList.size();
            String strWord;
            
            strBuffer.append("(");
            while (iterator.hasNext()) {
                strWord = iterator.next();
                nLength = strWord.length();
                
                // An empty word adds no chars and so leaves an empty alternative, which matches at
                // every position.
                for(int i = 0; i < nLength; i++){
                    if(i == 0)
                        strBuffer.append(Pattern.quote(String.valueOf(strWord.charAt(i))));
                    else{
                        strBuffer.append("\\s*");
                        strBuffer.append(Pattern.quote(String.valueOf(strWord.charAt(i))));
                    }
                }
                
                // No "|" follows the last word, so the group ends without a trailing empty branch.
                if(strBuffer.length() > 0 && nIndex != nTotal - 1)
                    strBuffer.append("|");
                
                nIndex ++;
            }
            
            String strPattern = null;
            // A buffer holding only "(" (a list of one empty word) gives null instead of an
            // unclosed group.
            if(strBuffer.length() > 1){
                strBuffer.append(")");
                strPattern = strBuffer.toString();
            }
            
            return strPattern;
        }
        else
            return null;
    }
    
    /**
     * Compiles the pattern on every call; an invalid pattern throws PatternSyntaxException.
     */
    public static String doFilter(String strPattern, String strInputWord){
        
        Pattern pattern = Pattern.compile(strPattern);
        
        return doFilter(pattern, strInputWord);
    }
    
    /**
     * Collects every match in input order, joined by "\n", e.g. "(ab|c)" on "xabyc" gives "ab\nc";
     * null means no match text was found.
     */
    public static String doFilter(Pattern pattern, String strInputWord){
        StringBuffer strBuffer = new StringBuffer(1024);
        Matcher m = pattern.matcher(strInputWord);
        while (m.find()) {
            strBuffer.append(m.group());
            strBuffer.append("\n");
        }
        // Drops the newline after the last match.
        if(strBuffer.length() > 0){
            int length = strBuffer.length();
            strBuffer.delete(length - "\n".length(), length);
        }
        return strBuffer.length() > 0? strBuffer.toString() : null;
    }
    
    /**
     * Any failure opening or reading the file is printed and swallowed, leaving sensitWordPattern
     * unchanged.
     */
    private static void initSensitWordPattern(String sensitWordFile){
        InputStream is = null;
        try{
            is = new FileInputStream(sensitWordFile);
            initSensitWordPattern(is);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally{
            if(is != null){
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    
    /**
     * Each UTF-8 line becomes one word, blank lines included; the reader is closed in finally, and
     * closing it also closes the stream.
     */
    private static void initSensitWordPattern(InputStream  is) {
        BufferedReader reader = null;
      try {
            reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String strLine;
            String strPattern;
            List<String> array = new ArrayList<String>();
            while ((strLine = reader.readLine()) != null) {
                if(strLine != null)
                    array.add(strLine);
            }
            strPattern = makePattern(array);
            // The previous pattern is kept when the list yields no pattern.
            if(strPattern != null && strPattern.length() > 0){
                sensitWordPattern = Pattern.compile(strPattern);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Null or empty text returns null without loading. The file is read only while no pattern is
     * cached: after one load succeeds, later paths are ignored, and after a failed load the next
     * call tries again. The result is the matched text as it appears in the input, whitespace
     * between chars included.
     */
    public static String containSensitiveWord(String sensitWordFile, String word) {
        String sensitWord = null;
        if(word == null || word.length() == 0) {
            return null;
        }
        if(sensitWordPattern == null){
        	initSensitWordPattern(sensitWordFile);
        }
        if (sensitWordPattern != null) {
            sensitWord = doFilter(sensitWordPattern, word);
        }
        return sensitWord;
    }
    
    /**
     * Same rules as the file variant; the stream is read only when no pattern is cached, and is
     * then closed.
     */
    public static String containSensitiveWord(InputStream  is, String word) {
        String sensitWord = null;
        if(word == null || word.length() == 0) {
            return null;
        }
        if(sensitWordPattern == null){
        	initSensitWordPattern(is);
        }
        if (sensitWordPattern != null) {
            sensitWord = doFilter(sensitWordPattern, word);
        }
        return sensitWord;
    }
    
    /**
     * Judge if is a number
     */
    public static boolean isNumber(String str) {
        // The integer check runs first, and the double check catches forms such as "1.5" and "1e3"
        // that Integer.parseInt rejects.
        return isInteger(str) || isDouble(str);
    }

    /**
     * Judge if is an integer
     */
    public static boolean isInteger(String str) {
        boolean bInteger = false;
        try {
            // Accepts an optional sign followed by decimal digits within int range, so
            // "2147483648" counts only as a double.
            Integer.parseInt(str);
            bInteger = true;
        } catch (NumberFormatException e) {
        }
        return bInteger;
    }

    /**
     * Judge if is a double number
     */
    public static boolean isDouble(String str) {
        boolean bDouble = false;
        try {
            // Double.parseDouble also accepts surrounding whitespace, "NaN", "Infinity" and a
            // trailing 'd' or 'f'. A null argument makes it throw NullPointerException, which this
            // catch does not handle.
            Double.parseDouble(str);
            if (str.contains(""))
                bDouble = true;

        } catch (NumberFormatException e) {
        }
        return bDouble;
    }

    /**
     * True only for text that parses as a JSON object; an array such as "[1]" fails.
     */
    public static boolean isJson(String str) {
        boolean bJson = false;
        try {
            new JSONObject(str);
            bJson = true;
        } catch (JSONException e) {
        }
        return bJson;
    }
}
