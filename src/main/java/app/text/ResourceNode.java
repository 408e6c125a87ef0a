package app.text;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Node in the hierarchy of the xml linked-list.
 */
public class ResourceNode extends CryptoBase {
    public ResourceNode parent;    /** parent node */
    public ResourceNode firstChild;    /** first child */
    public ResourceNode lastChild;    /** last child */
    public ResourceNode next;    /** right sibling */
    public ResourceNode previous;    /** left sibling */
    public int childCount;    /** number of children */
    public Vector childrenCache;    /** list of children (cache, vector) */
    public Credentials info;    /** name, namespace, prefix of this node */
    public Vector properties;    /** attributes */
    public Vector aliases;    /** namespace (declared namespace aliases) */
    public int flags;
    public int position;
    public String content;    /** text of the current node */
    public int mark;

    /**
     * 构造函数
     */
    public ResourceNode() {
        aliases = new Vector();
        properties = new Vector();
        info = new Credentials();
        content = "";
    }

    public ResourceNode(ResourceNode parent, Credentials name, Vector properties,
                        Vector aliases, int flags, int position){
        this.parent = parent;
        this.info = name;
        this.properties = properties;
        this.aliases = aliases;
        this.flags = flags;
        this.position = position;
        this.content = "";
    }

    /**
     * 添加子节点
     */
    public void addChild(ResourceNode node){
        node.parent = this;
        ResourceNode seq = lastChild;
        childCount++;
        if(firstChild == null || seq == null){
            if(firstChild == null){
                firstChild = lastChild = node;
                node.next = node.previous = null;
            }else{
                node.next = firstChild;
                firstChild.previous = node;
                firstChild = node;
            }
        }else{

            ResourceNode child = seq.next;
            seq.next = node;
            node.previous = seq;
            node.next = child;
            if(child == null){
                lastChild = node;
            }
        }
        childrenCache = null;
    }

    /**
     * 克隆
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /**
     * get the path
     */
    public String getPath(){
        String path = (parent != null) ? parent.getPath() : "";
        return path + "/" + info.displayName;
    }

    /**
     * check whether the given name matches this node
     */
    public boolean matchesName(String name){
        boolean result = false;

        do{
            final int length = name.length();
            if(length == 0 || name.equals("*")) {
                result = true;
                break;
            }

            final Credentials information = this.info;
            if(information.displayName.equalsIgnoreCase(name) ||
                    information.password.equalsIgnoreCase(name)) {
                result = true;
                break;
            }

            String password = information.password;
            String domain = information.domain;
            if((domain.length() > 0) && !domain.endsWith("/")){
                password = "/" + password;
            }
            if(name.equalsIgnoreCase(domain + password)) {
                result = true;
                break;
            }

        }while(false);

        return result;
    }

    /**
     * get content
     */
    public String getContent(){
        return content.toString();
    }

    /**
     * get alias according to name
     */
    public String getAlias(String name){
        for(int i = 0; i < aliases.size(); i++){
            QualifiedName block = (QualifiedName)aliases.get(i);
            if(block.prefix.equals(name) || block.localName.equals(name)){
                return block.localName;
            }
        }
        return (parent != null) ? parent.getAlias(name) : "";
    }

    /**
     * get child according to index(from 0)
     */
    public ResourceNode getChild(int index){
        ResourceNode result = firstChild;
        while(index > 0 && result != null){
            result = result.next;
            index--;
        }
        return result;
    }

    /**
     * find one node given name
     */
    public ResourceNode findChild(String name){
        ResourceNode seq = firstChild;
        while(seq != null){
            if(seq.matchesName(name)){
                return seq;
            }
            seq = seq.next;
        }
        return null;
    }

    /**
     * resolve a name path as <pre>s1/s2/…/sn</pre>.
     * In strict mode the first step is matched against this node itself,
     * otherwise it is looked up among the children.
     */
    public ResourceNode resolve(StringTokenizer pathTokenizer, boolean strict){
        String name = pathTokenizer.nextToken();
        ResourceNode node = null;
        do{
            if(name.equals(".")){ /* self */
                node = this;
                break;
            }else if(name.equals("..")){ /* parent */
                node = parent;
                break;
            }

            String indexString = "";
            int index = name.indexOf("[");
            if (index > -1){
                indexString = name.substring(index + 1, name.indexOf("]", index)).trim();
                name = name.substring(0, index).trim();
            }

            index = name.indexOf(":");
            if(index != -1){ /* namespace lookup */
                String namespace = getAlias(name.substring(0, index).trim());
                if(namespace.length() == 0) return null;
                if(!namespace.endsWith("/")) namespace += "/";
                name = namespace + name.substring(index + 1).trim();
            }

            if(strict && name.length() > 0){
                if(!matchesName(name)) return null;
            }

            if (indexString.length() > 0 && (firstChild != null || strict)){
                if(isNumeric(indexString)){ /* numeric */

                    int number = parseDecimal(indexString);
                    if(firstChild != null || !strict){
                        if(number < 1 || number > childCount) return null;
                        if(!strict){
                            if(name.length() == 0){
                                if(childrenCache == null){
                                    childrenCache = new Vector(childCount);
                                    ResourceNode child = firstChild;
                                    while(child != null){
                                        childrenCache.add(child);
                                        child = child.next;
                                    }
                                }
                                node = (ResourceNode)childrenCache.get(number - 1);
                            }else{
                                node =  firstChild;
                                while(node != null){
                                    if(node.matchesName(name)){
                                        number--;
                                    }
                                    if(number == 0) break;
                                    node =  node.next;
                                }
                            }
                        }else{
                            if(number != 1){
                                return null;
                            }
                        }
                    }else{
                        if(number != 1){
                            return null;
                        }
                    }
                }else if(indexString.startsWith("@")){ /* value */

                    index = indexString.indexOf("=", 1);
                    String propertyName,value = "";
                    if(index > 1){
                        propertyName = indexString.substring(1, index).trim();
                        int start = index + 1;
                        int end = indexString.length() - 1;

                        char quoteTag = indexString.charAt(end);
                        if(quoteTag == '"' || quoteTag == '\''){
                            while(indexString.charAt(start) == quoteTag){
                                start++;
                            }
                        }
                        quoteTag = indexString.charAt(end);
                        if(quoteTag == '"' || quoteTag == '\''){
                            while(indexString.charAt(end) == quoteTag){
                                end--;
                            }
                        }
                        value = indexString.substring(start, end + 1).trim();
                    }else{
                        propertyName = indexString.substring(1).trim();
                        value = null;
                    }
                    if(!strict){
                        node =  firstChild;
                        while(node != null){
                            if(node.matchesName(name) && node.hasProperty(propertyName, value)) {
                                break;
                            }
                            node =  node.next;
                        }
                    }else{
                        if(!hasProperty(propertyName, value)) {
                            return null;
                        }
                    }
                }else if(indexString.startsWith(Decoder.xorDecode("\u0016\u001a\u000b\rVV", 0, 6, 124))){
                    index = indexString.indexOf("-");
                    int number = 0;
                    if(index > -1){
                        indexString = indexString.substring(index + 1).trim();
                        if(isNumeric(indexString)) {
                            number = parseDecimal(indexString);
                        }else{
                            return null;
                        }
                    }
                    node =  lastChild;
                    while(node != null){
                        if(node.matchesName(name)){
                            if(number != 0){
                                number--;
                            }else{
                                break;
                            }
                        }
                        node =  node.previous;
                    }
                }else{
                    return null;
                }
            }else{
                if(!strict) {
                    node =  firstChild;
                    while(node != null && !node.matchesName(name)) {
                        node =  node.next;
                    }
                }
            }
        } while(false);

        if(strict) node = this;
        if(pathTokenizer.hasMoreTokens() && node != null) {
            return node.resolve(pathTokenizer, false);
        }
        return node;
    }

    /**
     * extract the decimal
     */
    public static int parseDecimal(String str){
        int result = 0;
        for(int i = 0; i < str.length(); i++){
            result = result * 10 + (str.charAt(i) - '0');
        }
        return result;
    }

    /**
     * whether it is decimal string
     */
    public static boolean isNumeric(String str){
        for(int i = 0; i < str.length(); i++){
            if(!Character.isDigit(str.charAt(i))){
                return false;
            }
        }
        return true;
    }

    /**
     * check whether an item occurs in the list
     */
    public boolean hasProperty(String property, String value){
        String propertyName = "";
        int index = property.indexOf(":");
        if(index >= 0){
            propertyName = property.substring(0, index);
            property = property.substring(index + 1);
        }
        for(int i = 0; i < properties.size(); i++){
            Attribute attr = (Attribute)properties.elementAt(i);
            if(((propertyName.length() > 0) ? attr.qualifier.equals(propertyName) : true) &&
                    attr.name.equals(property) && (value == null || attr.value.equals(value))) {
                return true;
            }
        }
        return false;
    }
}
