// Stand-in for the TalkingData game analytics SDK (not the real SDK): the player account being tracked.
package com.tendcloud.tenddata;

public class TDGAAccount {
    public enum AccountType {
        ANONYMOUS
    }

    public static TDGAAccount setAccount(String accountId) {
        return new TDGAAccount();
    }

    public void setAccountType(AccountType type) {
    }
}
