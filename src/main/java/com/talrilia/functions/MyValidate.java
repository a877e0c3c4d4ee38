/*
 * Validates user input on Android screens and throttles repeated taps, showing a message through
 * MyMsg when a check fails. The three click checks keep their timestamps in static fields, so a
 * fresh MyValidate per call still sees earlier taps. The field checks hold no state and return at
 * the first failing rule. Most field checks call IsStrEmpty before any pattern test, so a null
 * string throws NullPointerException rather than failing validation. IsConsigneeAddressRight
 * reuses IsPhoneNumRight, and LoginType reuses the same email and phone patterns as
 * IsUserNameRight.
 */
package com.talrilia.functions;

import android.content.Context;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyValidate {
    /**
     * Static, so every instance shares them. Starting at 0 makes the first call of each check
     * pass, since the elapsed time is then the whole epoch in milliseconds.
     */
    private static long myShortClickedTime = 0;
    private static long myMiddleClickedTime = 0;
    private static long myLongClickedTime = 0;
    /**
     * Window lengths in milliseconds: 200 ms, 20 s and 200 s.
     */
    private int myShortIntervalTime = 200;//短间隔时间
    private int myMiddleIntervalTime = 20000;//中间隔时间
    private int myLongIntervalTime = 200000;//长间隔时间

    //方法:快速点击(短)验证
    public boolean IsCanShortClick() {
        boolean flag = false;
        long currentClickedTime = System.currentTimeMillis();
        long timeInterval = currentClickedTime - myShortClickedTime;
        // Example: an accepted tap at t, then a tap at t+150, gives 150 < 200 and is rejected; a
        // tap at t+250 passes.
        if (timeInterval < myShortIntervalTime) {
            //不显示提示消息
        } else {
            flag = true;
            // Only an accepted tap restarts the window, so rejected taps do not extend the wait.
            myShortClickedTime = System.currentTimeMillis();
        }
        return flag;
    }

    //方法:快速点击(中)验证(消息提示)
    public boolean IsCanMiddleClick(Context activity) {
        boolean flag = false;
        long currentClickedTime = System.currentTimeMillis();
        long timeInterval = currentClickedTime - myMiddleClickedTime;
        // Same rule with a 20 s window; a rejected call also shows a message.
        if (timeInterval < myMiddleIntervalTime) {
            new MyMsg().ShowMessage(activity, "操作过于频繁，请稍微再试", false);
        } else {
            flag = true;
            myMiddleClickedTime = System.currentTimeMillis();
        }
        return flag;
    }

    //方法:快速点击(长)验证(消息提示)
    public boolean IsCanLongClick(Context activity) {
        boolean flag = false;
        long currentClickedTime = System.currentTimeMillis();
        long timeInterval = currentClickedTime - myLongClickedTime;
        // Same rule with a 200 s window and its own timestamp, independent of the short and middle
        // ones.
        if (timeInterval < myLongIntervalTime) {
            new MyMsg().ShowMessage(activity, "操作过于频繁，请稍微再试", false);
        } else {
            flag = true;
            myLongClickedTime = System.currentTimeMillis();
        }
        return flag;
    }

    //方法:字符串非空验证
    public boolean IsStrEmpty(String myStr, boolean canIgnoreBlank) {
        // && binds tighter than ||, so the trim test applies only when canIgnoreBlank is true: "
        // " counts as empty with true but not with false.
        return (myStr.length() == 0 || canIgnoreBlank && myStr.trim().length() == 0);
    }

    //方法:字符串长度不足
    public boolean IsStrLengthTooShort(String myStr, int lessNum) {
        // A string exactly lessNum long is not too short: length 6 with lessNum 6 gives false.
        return myStr.length() < lessNum;
    }

    //方法:字符串长度过长
    public boolean IsStrLengthTooLong(String myStr, int moreNum) {
        return myStr.length() > moreNum;
    }

    //方法:手机号码格式验证(消息提示)
    public boolean IsPhoneNumRight(Context activity, String phoneNum) {
        boolean flag = true;
        if (this.IsStrEmpty(phoneNum, true)) {
            new MyMsg().ShowMessage(activity, "手机号码不能为空", false);
            return false;
        }

        // matches() requires the whole string to fit, so this accepts exactly 11 digits starting
        // with 1 and a second digit from 3 to 8; surrounding spaces make it fail.
        Pattern patPhone = Pattern.compile("1[3-8]\\d{9}$");
        Matcher mcPhone = patPhone.matcher(phoneNum);
        if (!mcPhone.matches()) {
            flag = false;
            new MyMsg().ShowMessage(activity, "手机号码格式错误", false);
        }
        return flag;
    }

    //方法:手机验证码验证
    public boolean IsPhoneSMSCodeRight(Context activity, String phoneSMSCode, boolean isGetSMSCodeSuccess) {
        boolean flag = true;
        // The request flag is checked first, so an empty code entered before any request reports
        // the request message.
        if (!isGetSMSCodeSuccess) {
            new MyMsg().ShowMessage(activity, "请先获取验证码", false);
            return false;
        }
        if (this.IsStrEmpty(phoneSMSCode, true)) {
            new MyMsg().ShowMessage(activity, "验证码不能为空", false);
            return false;
        }

        // With matches(), only exactly six digits are accepted.
        Pattern patTestCode = Pattern.compile("\\d{6}$");
        Matcher mcTestCode = patTestCode.matcher(phoneSMSCode);
        if (!mcTestCode.matches()) {
            flag = false;
            new MyMsg().ShowMessage(activity, "验证码格式错误", false);
        }
        return flag;
    }

    //方法:密码格式验证(消息提示)
    public boolean IsPasswordRight(Context activity, String passwordType, String password) {
        boolean flag = true;
        if (this.IsStrEmpty(password, true)) {
            // passwordType only selects the wording; any type other than the four listed still
            // returns false but shows nothing.
            if (passwordType.equals("")) {
                new MyMsg().ShowMessage(activity, "密码不能为空", false);
            } else if (passwordType.equals("old")) {
                new MyMsg().ShowMessage(activity, "旧密码不能为空", false);
            } else if (passwordType.equals("new")) {
                new MyMsg().ShowMessage(activity, "新密码不能为空", false);
            } else if (passwordType.equals("repeat")) {
                new MyMsg().ShowMessage(activity, "重复密码不能为空", false);
            }
            return false;
        }

        // Counts the untrimmed length with a minimum of 6; there is no upper limit or character
        // rule here, so any longer password keeps flag true.
        if (password.length() < 6) {
            flag = false;
            if (passwordType.equals("")) {
                new MyMsg().ShowMessage(activity, "密码至少需要6位", false);
            } else if (passwordType.equals("old")) {
                new MyMsg().ShowMessage(activity, "旧密码至少需要6位", false);
            } else if (passwordType.equals("new")) {
                new MyMsg().ShowMessage(activity, "新密码至少需要6位", false);
            } else if (passwordType.equals("repeat")) {
                new MyMsg().ShowMessage(activity, "重复至少需要6位", false);
            }
        }
        return flag;
    }

    //方法:密码强度判断(全部为数字或小写字母或大写字母时为弱密码)
    public boolean IsPasswordWeak(String password) {
        boolean flag = false;
        // Weak means the whole password is only digits, only a-z or only A-Z. An empty string
        // matches none of these and is not weak, and mixed input such as abc123 is not weak.
        Pattern patNum = Pattern.compile("^\\d+$");//数字
        Matcher mcNum = patNum.matcher(password);
        if (mcNum.matches()) {
            flag = true;
        } else {
            Pattern patLowerLetter = Pattern.compile("^[a-z]+$");//小写字母
            Matcher mcLowerLetter = patLowerLetter.matcher(password);
            if (mcLowerLetter.matches()) {
                flag = true;
            } else {
                Pattern patUpperLetter = Pattern.compile("^[A-Z]+$");//大写字母
                Matcher mcUpperLetter = patUpperLetter.matcher(password);
                if (mcUpperLetter.matches()) {
                    flag = true;
                }
            }
        }
        return flag;
    }

    //方法:两次密码格式验证(消息提示)
    public boolean IsTwoPasswordSame(Context activity, String newPassword, String repeatPassword) {
        boolean flag = false;
        // Exact, case-sensitive comparison.
        if (newPassword.equals(repeatPassword)) {
            flag = true;
        } else {
            new MyMsg().ShowMessage(activity, "新密码与重复密码不一致", false);
        }
        return flag;
    }

    //方法:用户名格式验证(消息提示)
    public boolean IsUserNameRight(Context activity, String userName) {
        boolean flag = true;
        if (this.IsStrEmpty(userName, true)) {
            new MyMsg().ShowMessage(activity, "用户名不能为空", false);
            return false;
        }

        // Length is counted on the untrimmed name, after the blank check.
        if (userName.length() < 3) {
            new MyMsg().ShowMessage(activity, "用户名至少需要3位", false);
            return false;
        }
        // Names containing @ are rejected only when they fit the email pattern, and names without
        // @ only when they fit the phone pattern; any other @ name passes.
        if (userName.contains("@")) {
            Pattern patName = Pattern.compile("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$");
            Matcher mcName = patName.matcher(userName);
            if (mcName.matches()) {
                flag = false;
                new MyMsg().ShowMessage(activity, "用户名不能为邮箱格式", false);
            }
        } else {
            //是否为手机号码
            Pattern patPhone = Pattern.compile("1[3-8]\\d{9}$");
            Matcher mcPhone = patPhone.matcher(userName);
            if (mcPhone.matches()) {
                flag = false;
                new MyMsg().ShowMessage(activity, "用户名不能为手机号码格式", false);
            }
        }

        return flag;
    }

    //方法:收货地址验证
    public boolean IsConsigneeAddressRight(Context activity, String consigneeName, String consigneePhone,
                                           String admindivisions_Fact, String addressInfo) {
        boolean flag = true;
        // Fields are checked in order and the first failure returns, so only one message shows;
        // the phone check shows its own message.
        if (this.IsStrEmpty(consigneeName, true)) {
            new MyMsg().ShowMessage(activity, "收货人不能为空", false);
            return false;
        }
        if (!this.IsPhoneNumRight(activity, consigneePhone)) {
            return false;
        }
        if (this.IsStrEmpty(admindivisions_Fact, true)) {
            new MyMsg().ShowMessage(activity, "所在地区不能为空", false);
            return false;
        }
        if (this.IsStrEmpty(addressInfo, true)) {
            new MyMsg().ShowMessage(activity, "详细地址不能为空", false);
            return false;
        }
        return flag;
    }

    //方法:登录类型判断
    public String LoginType(String myLogin) {
        // Stays empty when the input contains @ but does not fit the email pattern.
        String loginType = "";

        // A name accepted by IsUserNameRight never resolves to ByEmail or ByPhone, because that
        // check rejects exactly those shapes.
        if (myLogin.contains("@")) {
            Pattern patName = Pattern.compile("^([a-zA-Z0-9_\\-\\.]+)@((\\[[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}\\.)|(([a-zA-Z0-9\\-]+\\.)+))([a-zA-Z]{2,4}|[0-9]{1,3})(\\]?)$");
            Matcher mcName = patName.matcher(myLogin);
            if (mcName.matches()) {
                loginType = "ByEmail";
            }
        } else {
            //是否为手机号码
            Pattern patPhone = Pattern.compile("1[3-8]\\d{9}$");
            Matcher mcPhone = patPhone.matcher(myLogin);
            if (mcPhone.matches()) {
                loginType = "ByPhone";
            } else {
                loginType = "ByName";
            }
        }
        return loginType;
    }
}
