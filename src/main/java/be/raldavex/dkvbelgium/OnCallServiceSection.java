package be.raldavex.dkvbelgium;

/**
 * One group of the on-call services list, read from R.raw.on_call_services_* with Utils.JSON.
 */
public class OnCallServiceSection {

    private String sectionTitle;
    private Item[] sectionItems;

    public String getSectionTitle() {
        return sectionTitle;
    }

    public void setSectionTitle(String sectionTitle) {
        this.sectionTitle = sectionTitle;
    }

    public Item[] getSectionItems() {
        return sectionItems;
    }

    public void setSectionItems(Item[] sectionItems) {
        this.sectionItems = sectionItems;
    }

    /**
     * Either a phone number or, when phone is null, a web site.
     */
    public static class Item {

        private String phone;
        private String site;

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }

        public String getSite() {
            return site;
        }

        public void setSite(String site) {
            this.site = site;
        }
    }
}
