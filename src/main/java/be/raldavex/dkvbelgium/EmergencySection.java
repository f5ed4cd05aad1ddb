/*
 * Data holder for one titled group in the emergencies list. JSON binding fills the section and
 * each Item through setters or fields, and the code reads them back through plain getters. Neither
 * class has logic or validation.
 */
package be.raldavex.dkvbelgium;

/**
 * One group of the emergencies list, read from R.raw.sos_urgencies_* with Utils.JSON.
 */
public class EmergencySection {

    private String sectionTitle;
    /**
     * Entries keep the order they have in the JSON array.
     */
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
     * icon is the base name of a PNG at the root of the assets.
     */
    public static class Item {

        private String icon;
        private String title;
        private String subTitle;
        /**
         * Kept as the text the JSON gives. Nothing here parses or formats it.
         */
        private String phone;

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getSubTitle() {
            return subTitle;
        }

        public void setSubTitle(String subTitle) {
            this.subTitle = subTitle;
        }

        public String getPhone() {
            return phone;
        }

        public void setPhone(String phone) {
            this.phone = phone;
        }
    }
}
