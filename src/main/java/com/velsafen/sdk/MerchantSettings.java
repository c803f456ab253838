/*
 * Holds one merchant's feature flags and limits, read from a JSON settings object in the
 * constructor. Keys read with plain get calls are required: the first missing or mistyped one
 * throws a JSONException that the constructor catches, so every field assigned after it keeps its
 * default. Keys guarded by has() are optional and leave the field defaults shown here in place.
 * Integer option codes map to the OPTION and SETTING_OPTION enums by ordinal, and the two
 * instalment lists are filled afterwards by separate setters.
 */
package com.velsafen.sdk;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MerchantSettings {
    /**
     * Ordinal order is the wire format: 0 is OFF, 1 OPTIONAL, 2 MANDATORY, as decoded by
     * setOption.
     */
    public enum OPTION {
        OFF,
        OPTIONAL,
        MANDATORY
    }

    /**
     * Decoded by ordinal in setSettingOption: 0 UNLOCKED, 1 LOCKED, 2 HIDDEN.
     */
    public enum SETTING_OPTION {
        UNLOCKED,
        LOCKED,
        HIDDEN
    }

    public String Ref1Name;
    public String Ref2Name;
    public String Ref3Name;
    public String Ref4Name;
    public boolean RefundSupported;
    public boolean VoidSupported;
    public boolean BarcodeSupported;
    public boolean ExportSupported;
    public int UseRef1;
    public int UseRef2;
    public int UseRef3;
    public int UseRef4;
    public boolean VoidByOtherStaff;
    /**
     * Fields with initialisers keep these values when their key is absent, or when parsing stops
     * before reaching them.
     */
    public boolean RefundByOtherStaff = true;
    public boolean CaptureByOtherStaff = true;
    public boolean CardPresentCapture = true;
    public boolean TipsSupported;
    public boolean UseTax;
    public String TaxRate;
    public boolean VoidSignature;
    public OPTION UseEmail = OPTION.OPTIONAL;
    public OPTION UseSMS = OPTION.OFF;
    public OPTION UseReceipt = OPTION.OPTIONAL;
    public boolean CashSupported;
    public boolean ChequeSupported;
    public int SessionTimeOut;
    public boolean UseDCC;
    public boolean ExactTipEnabled;
    public String MaxTipPercentage;
    public String TipPercentage1;
    public String TipPercentage2;
    public String TipPercentage3;
    public String PaymentGateway;
    public long MerchantId;
    public boolean InstallmentSupported = false;
    public boolean InstallmentinReceipt;
    public boolean PlanSupported = false;
    public boolean PreAuthSupported = false;
    public boolean multiMerchantSupported = false;
    public boolean EditMerchatSettingsSupported = true;
    public boolean cashbackSupported = false;
    public boolean CashAdvanceSupported = false;
    public boolean LoginSupported = false;
    /**
     * Only setAppControl changes LoginSupported and PinPerTransaction; without a recognised
     * AppAccessControl value the defaults stand, with PIN per transaction on and login off.
     */
    public boolean PinPerTransaction = true;
    public String cashbackLimit;
    public OPTION useLocation = OPTION.MANDATORY;
    /**
     * Both lists stay null until their setters receive at least one readable entry.
     */
    public ArrayList<String> instalmentMonthArray = null, instalmentPlanArray = null;
    public SETTING_OPTION ChangeMerchantPIN = SETTING_OPTION.HIDDEN;
    public SETTING_OPTION StaffManagement = SETTING_OPTION.HIDDEN;
    public SETTING_OPTION ManageStaffPIN = SETTING_OPTION.HIDDEN;
    public SETTING_OPTION KeyInjection = SETTING_OPTION.HIDDEN;
    public SETTING_OPTION UpdateReader = SETTING_OPTION.HIDDEN;
    public SETTING_OPTION SelectAJReaderType = SETTING_OPTION.HIDDEN;
    public SETTING_OPTION ChangeVoidPermission = SETTING_OPTION.HIDDEN;
    public SETTING_OPTION ChangeRefundPermission = SETTING_OPTION.HIDDEN;
    public SETTING_OPTION ChangeSettlementPermission = SETTING_OPTION.HIDDEN;
    public SETTING_OPTION barcodeOption = SETTING_OPTION.HIDDEN;
    public String Address1;
    public String Address2;

    public boolean PreAuthVoidCardPresent = false;

    public boolean ConfirmSignature = false;

    public MerchantSettings(JSONObject json) {
        try {
            // Required keys start here; a missing one stops the whole parse at that point.
            Ref1Name = json.getString("Ref1Name");
            Ref2Name = json.getString("Ref2Name");
            Ref3Name = json.getString("Ref3Name");
            Ref4Name = json.getString("Ref4Name");
            RefundSupported = json.getBoolean("RefundSupported");
            VoidSupported = json.getBoolean("VoidSupported");
            BarcodeSupported = json.getBoolean("BarcodeScannerSupported");
            ExportSupported = json.getBoolean("ExportTransHistory");
            UseRef1 = json.getInt("UseRef1");
            UseRef2 = json.getInt("UseRef2");
            UseRef3 = json.getInt("UseRef3");
            UseRef4 = json.getInt("UseRef4");
            VoidByOtherStaff = json.getBoolean("VoidByOtherStaff");
            // These two staff permissions default to true when their keys are absent, unlike
            // VoidByOtherStaff, which is required.
            if(json.has("AllowRefundByOtherStaff")){
                RefundByOtherStaff = json.getBoolean("AllowRefundByOtherStaff");
            }
            if(json.has("AllowCaptureByOtherStaff")){
                CaptureByOtherStaff = json.getBoolean("AllowCaptureByOtherStaff");
            }
            TipsSupported = json.getBoolean("TipsSupported");
            UseTax = json.getBoolean("UseTax");
            TaxRate = json.getString("TaxRate");
            VoidSignature = json.getBoolean("VoidSignature");
            // A code outside 0 to 2 makes setOption throw ArrayIndexOutOfBoundsException, which
            // the JSONException handler does not catch, so it propagates out of the constructor.
            if(json.has("UseEmail"))
                UseEmail = setOption(json.getInt("UseEmail"));
            if(json.has("UseSMS"))
                UseSMS = setOption(json.getInt("UseSMS"));
            if(json.has("UseReceipt"))
                UseReceipt = setOption(json.getInt("UseReceipt"));
            if(json.has("CashSupported"))
                CashSupported = json.getBoolean("CashSupported");
            if(json.has("CashAdvanceSupported"))
                CashAdvanceSupported = json.getBoolean("CashAdvanceSupported");
            if(json.has("ChequeSupported"))
                ChequeSupported = json.getBoolean("ChequeSupported");
            // AppAccessControl codes: 1 sets login only, 2 PIN per transaction only, 3 both; any
            // other value leaves both flags as they are.
            if(json.has("AppAccessControl")){
                int login = json.getInt("AppAccessControl");
                setAppControl(login);
            }
            if(json.has("LoginTimeout"))
                SessionTimeOut = json.getInt("LoginTimeout");
            UseDCC = json.getBoolean("DccSupported");
            ExactTipEnabled = json.getBoolean("ExactTipEnabled");

            MaxTipPercentage = json.getString("MaxTipPercentage");
            TipPercentage1 = json.getString("TipPercentage1");
            TipPercentage2 = json.getString("TipPercentage2");
            TipPercentage3 = json.getString("TipPercentage3");
            // Uses the same 0 to 2 coding as UseEmail; when the key is absent, location use stays
            // MANDATORY.
            if(json.has("LocationTrackingSupported"))
                useLocation = setOption(json.getInt("LocationTrackingSupported"));
            PaymentGateway = json.getString("PaymentGateway");
            if(json.has("MerchantId"))
                MerchantId = json.getLong("MerchantId");

            if(json.has("InstallmentSupported"))
                InstallmentSupported = json.getBoolean("InstallmentSupported");
            if(json.has("InstallmentinReceipt"))
                InstallmentinReceipt = json.getBoolean("InstallmentinReceipt");

            if(json.has("PlanSupported"))
                PlanSupported = json.getBoolean("PlanSupported");
            if(json.has("PreAuthSupported"))
                PreAuthSupported = json.getBoolean("PreAuthSupported");
            // PreAuthCardPresent feeds CardPresentCapture, not a field of its own name.
            if(json.has("PreAuthCardPresent"))
                CardPresentCapture = json.getBoolean("PreAuthCardPresent");

            if(json.has("MultimerchantSupported"))
                multiMerchantSupported = json.getBoolean("MultimerchantSupported");
            if(json.has("AccessMerchantSetting"))
                EditMerchatSettingsSupported = json.getBoolean("AccessMerchantSetting");
            // CashBackLimit is required once CashBackSupported is present; if it is missing, the
            // parse stops here with cashbackSupported already set.
            if(json.has("CashBackSupported")){
                cashbackSupported = json.getBoolean("CashBackSupported");
                cashbackLimit = json.getString("CashBackLimit");
            }

            // Once this object is present all ten of its keys are required and are read in this
            // order. The first missing one leaves it and every later setting at defaults, and a
            // code outside 0 to 2 throws out of the constructor.
            if (json.has("MerchantAppSettingAccess")){
                JSONObject setting = json.getJSONObject("MerchantAppSettingAccess");
                ChangeMerchantPIN = setSettingOption(setting.getInt("ChangeMerchantPIN"));
                StaffManagement = setSettingOption(setting.getInt("StaffManagement"));
                ManageStaffPIN = setSettingOption(setting.getInt("ManageStaffPIN"));
                KeyInjection = setSettingOption(setting.getInt("KeyInjection"));
                UpdateReader = setSettingOption(setting.getInt("UpdateReader"));
                SelectAJReaderType = setSettingOption(setting.getInt("SelectAJReaderType"));
                ChangeVoidPermission = setSettingOption(setting.getInt("ChangeVoidPermission"));
                ChangeRefundPermission = setSettingOption(setting.getInt("ChangeRefundPermission"));
                ChangeSettlementPermission = setSettingOption(setting.getInt("ChangeSettlementPermission"));
                barcodeOption = setSettingOption(setting.getInt("BarcodePermission"));
            }
            // ContactAddress goes to Address1 and City to Address2.
            if(json.has("ContactAddress")){
                Address1 = json.getString("ContactAddress");
            }
            if(json.has("City")){
                Address2 = json.getString("City");
            }
            if(json.has("PreAuthVoidCardPresent")){
                PreAuthVoidCardPresent = json.getBoolean("PreAuthVoidCardPresent");
            }
            if(json.has("ConfirmSignature")){
                ConfirmSignature = json.getBoolean("ConfirmSignature");
            }
        } catch (JSONException e) {
            // A JSON failure is printed and the object is kept with whatever fields were set
            // before it.
            e.printStackTrace();
        }
    }

    private void setAppControl(int inputAccessControl) {
        if(inputAccessControl == 1){
            LoginSupported = true;
            PinPerTransaction = false;
        } else if(inputAccessControl == 2){
            LoginSupported = false;
            PinPerTransaction = true;
        } else  if(inputAccessControl == 3){
            LoginSupported = true;
            PinPerTransaction = true;
        }
    }

    private OPTION setOption(int o) {
        OPTION option;

        // values()[o] indexes by ordinal, so o must be 0 to 2; the switch then returns that same
        // constant.
        switch(OPTION.values()[o]){
            case OFF:
                option = OPTION.OFF;
                break;
            case OPTIONAL:
                option = OPTION.OPTIONAL;
                break;
            case MANDATORY:
                option = OPTION.MANDATORY;
                break;
            default:
                option = OPTION.OFF;
                break;
        }
        return option;
    }

    private SETTING_OPTION setSettingOption(int o) {
        SETTING_OPTION option;

        // Same ordinal lookup as setOption, over the three SETTING_OPTION constants.
        switch(SETTING_OPTION.values()[o]){
            case UNLOCKED:
                option = SETTING_OPTION.UNLOCKED;
                break;
            case LOCKED:
                option = SETTING_OPTION.LOCKED;
                break;
            case HIDDEN:
                option = SETTING_OPTION.HIDDEN;
                break;
            default:
                option = SETTING_OPTION.HIDDEN;
                break;
        }
        return option;
    }

   public ArrayList<String> getInstalmentMonthArray(){
       return instalmentMonthArray;
   }

   /**
    * Collects each element's Month string. Null or empty input returns early without clearing the
    * current list, and elements that are not objects or lack Month are printed and skipped. The
    * list is replaced only when at least one month was read: three elements where the second lacks
    * Month give a two-entry list.
    */
   public void setInstalmentMonthArray(JSONArray arr) {
       if(arr == null || arr.length() == 0)
           return;

       ArrayList<String> monthList = new ArrayList<String>();
       for(int i = 0; i < arr.length(); i++){
           try {
               JSONObject obj = arr.getJSONObject(i);
               monthList.add(obj.getString("Month"));
           }catch (JSONException ex){
               ex.printStackTrace();
           }
       }
       if(monthList.size() > 0)
           instalmentMonthArray = monthList;
   }

    public ArrayList<String> getInstalmentPlanArray(){
        return instalmentPlanArray;
    }

    /**
     * Same rules as setInstalmentMonthArray, reading each element's Plan string instead.
     */
    public void setInstalmentPlanArray(JSONArray arr) {
        if(arr == null || arr.length() == 0)
            return;

        ArrayList<String> planList = new ArrayList<String>();
        for(int i = 0; i < arr.length(); i++){
            try {
                JSONObject obj = arr.getJSONObject(i);
                planList.add(obj.getString("Plan"));
            }catch (JSONException ex){
                ex.printStackTrace();
            }
        }
        if(planList.size() > 0)
            instalmentPlanArray = planList;
    }
}
