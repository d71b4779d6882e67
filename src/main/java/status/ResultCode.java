/*
 * The names start with an underscore because a Java identifier cannot begin with a digit; the
 * number after the second underscore is the minor part.
 */
package status;

/**
 * Result codes the SDK reports to the host with each status; _5_1 is reported to the host as
 * "5.1". The first number is the kind: 1 loaded, 2 no data, 3 no campaign data, 4 error, 5 campaign
 * inactive, 6 campaign id invalid, 7 user details missing, 8 no internet connection.
 */
public enum ResultCode {
    _1_0, _1_1, _2_1, _2_3, _3_1, _3_2, _4_1, _4_2, _4_3, _4_4, _4_5, _4_6, _5_0, _5_1, _6_0, _7_0, _7_1, _8_0
}
