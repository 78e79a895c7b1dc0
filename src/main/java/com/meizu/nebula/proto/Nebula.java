package com.meizu.nebula.proto;

import com.google.protobuf.AbstractParser;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.Descriptors;
import com.google.protobuf.ExtensionRegistry;
import com.google.protobuf.ExtensionRegistryLite;
import com.google.protobuf.GeneratedMessage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.Message;
import com.google.protobuf.MessageOrBuilder;
import com.google.protobuf.Parser;
import com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamException;

public final class Nebula {
    private static Descriptors.Descriptor messageDescriptor;
    private static GeneratedMessage.FieldAccessorTable fieldAccessorTable;
    private static Descriptors.FileDescriptor fileDescriptor;

    public Nebula() {
    }

    public static Descriptors.FileDescriptor getFileDescriptor() {
        return fileDescriptor;
    }

    static {
        String[] descriptorData = new String[]{"\n\u0016proto/nebula.msg.proto\u0012\u0006Nebula\"(\n\tNebulaMsg\u0012\r\n\u0005msgid\u0018\u0001 \u0002(\t\u0012\f\n\u0004body\u0018\u0002 \u0001(\fB \n\u0016com.meizu.nebula.protoB\u0006Nebula"};

        Descriptors.FileDescriptor.InternalDescriptorAssigner assigner = new Descriptors.FileDescriptor.InternalDescriptorAssigner() {
            public ExtensionRegistry assignDescriptors(Descriptors.FileDescriptor root) {
                Nebula.fileDescriptor = root;
                Nebula.messageDescriptor = getFileDescriptor().getMessageTypes().get(0);
                Nebula.fieldAccessorTable = new GeneratedMessage.FieldAccessorTable(Nebula.messageDescriptor, new String[]{"Msgid", "Body"});
                return null;
            }
        };
        Descriptors.FileDescriptor.internalBuildGeneratedFileFrom(descriptorData, new Descriptors.FileDescriptor[0], assigner);
    }


    public static final class NebulaMsg extends GeneratedMessage implements NebulaMsgOrBuilder {
        private static final long serialVersionUID = 0L;

        private ByteString body_;
        private Object msgid_;

        public static final int MSGID_FIELD_NUMBER = 1;
        public static final int BODY_FIELD_NUMBER = 2;
        private static final NebulaMsg defaultInstance;
        private int bitField0_;
        private final UnknownFieldSet unknownFields;
        private byte memoizedIsInitialized = -1;
        private int memoizedSerializedSize = -1;
        public static Parser<NebulaMsg> PARSER = new AbstractParser<NebulaMsg>() {
            public NebulaMsg parsePartialFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
                return new NebulaMsg(input, extensionRegistry);
            }
        };

        private NebulaMsg(GeneratedMessage.Builder<?> builder) {
            super(builder);
            this.unknownFields = builder.getUnknownFields();
        }

        private NebulaMsg(boolean noInit) {
            this.unknownFields = UnknownFieldSet.getDefaultInstance();
        }

        public static NebulaMsg getDefaultInstance() {
            return defaultInstance;
        }

        public NebulaMsg getDefaultInstanceForType() {
            return defaultInstance;
        }

        public final UnknownFieldSet getUnknownFields() {
            return this.unknownFields;
        }

        private NebulaMsg(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            this.initFields();
            UnknownFieldSet.Builder unknownFields = UnknownFieldSet.newBuilder();

            try {
                boolean done = false;

                while (!done) {
                    int tag = input.readTag();
                    switch (tag) {
                        case 0:
                            done = true;
                            break;
                        default:
                            if (!this.parseUnknownField(input, unknownFields, extensionRegistry, tag)) {
                                done = true;
                            }
                            break;
                        case 10:
                            this.bitField0_ |= 1;
                            this.msgid_ = input.readBytes();
                            break;
                        case 18:
                            this.bitField0_ |= 2;
                            this.body_ = input.readBytes();
                    }
                }
            } catch (InvalidProtocolBufferException e) {
                throw e.setUnfinishedMessage(this);
            } catch (IOException e) {
                throw (new InvalidProtocolBufferException(e.getMessage())).setUnfinishedMessage(this);
            } finally {
                this.unknownFields = unknownFields.build();
                this.makeExtensionsImmutable();
            }

        }

        public static final Descriptors.Descriptor getDescriptor() {
            return Nebula.messageDescriptor;
        }

        protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
            return Nebula.fieldAccessorTable.ensureFieldAccessorsInitialized(NebulaMsg.class, Builder.class);
        }

        public Parser<NebulaMsg> getParserForType() {
            return PARSER;
        }

        public boolean hasMsgid() {
            return (this.bitField0_ & 1) == 1;
        }

        public String getMsgid() {
            Object ref = this.msgid_;
            if (ref instanceof String) {
                return (String) ref;
            } else {
                ByteString bs = (ByteString) ref;
                String s = bs.toStringUtf8();
                if (bs.isValidUtf8()) {
                    this.msgid_ = s;
                }

                return s;
            }
        }

        public ByteString getMsgidBytes() {
            Object ref = this.msgid_;
            if (ref instanceof String) {
                ByteString b = ByteString.copyFromUtf8((String) ref);
                this.msgid_ = b;
                return b;
            } else {
                return (ByteString) ref;
            }
        }

        public boolean hasBody() {
            return (this.bitField0_ & 2) == 2;
        }

        public ByteString getBody() {
            return this.body_;
        }

        private void initFields() {
            this.msgid_ = "";
            this.body_ = ByteString.EMPTY;
        }

        public final boolean isInitialized() {
            byte isInitialized = this.memoizedIsInitialized;
            if (isInitialized != -1) {
                return isInitialized == 1;
            } else if (!this.hasMsgid()) {
                this.memoizedIsInitialized = 0;
                return false;
            } else {
                this.memoizedIsInitialized = 1;
                return true;
            }
        }

        public void writeTo(CodedOutputStream output) throws IOException {
            this.getSerializedSize();
            if ((this.bitField0_ & 1) == 1) {
                output.writeBytes(1, this.getMsgidBytes());
            }

            if ((this.bitField0_ & 2) == 2) {
                output.writeBytes(2, this.body_);
            }

            this.getUnknownFields().writeTo(output);
        }

        public int getSerializedSize() {
            int size = this.memoizedSerializedSize;
            if (size != -1) {
                return size;
            } else {
                size = 0;
                if ((this.bitField0_ & 1) == 1) {
                    size += CodedOutputStream.computeBytesSize(1, this.getMsgidBytes());
                }

                if ((this.bitField0_ & 2) == 2) {
                    size += CodedOutputStream.computeBytesSize(2, this.body_);
                }

                size += this.getUnknownFields().getSerializedSize();
                this.memoizedSerializedSize = size;
                return size;
            }
        }

        protected Object writeReplace() throws ObjectStreamException {
            return super.writeReplace();
        }

        public static NebulaMsg parseFrom(ByteString data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static NebulaMsg parseFrom(ByteString data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static NebulaMsg parseFrom(byte[] data) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data);
        }

        public static NebulaMsg parseFrom(byte[] data, ExtensionRegistryLite extensionRegistry) throws InvalidProtocolBufferException {
            return PARSER.parseFrom(data, extensionRegistry);
        }

        public static NebulaMsg parseFrom(InputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static NebulaMsg parseFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static NebulaMsg parseDelimitedFrom(InputStream input) throws IOException {
            return PARSER.parseDelimitedFrom(input);
        }

        public static NebulaMsg parseDelimitedFrom(InputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseDelimitedFrom(input, extensionRegistry);
        }

        public static NebulaMsg parseFrom(CodedInputStream input) throws IOException {
            return PARSER.parseFrom(input);
        }

        public static NebulaMsg parseFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
            return PARSER.parseFrom(input, extensionRegistry);
        }

        public static Builder newBuilder() {
            return Builder.create();
        }

        public Builder newBuilderForType() {
            return newBuilder();
        }

        public static Builder newBuilder(NebulaMsg prototype) {
            return newBuilder().mergeFrom(prototype);
        }

        public Builder toBuilder() {
            return newBuilder(this);
        }

        protected Builder newBuilderForType(GeneratedMessage.BuilderParent parent) {
            Builder builder = new Builder(parent);
            return builder;
        }

        static {
            defaultInstance = new NebulaMsg(true);
            defaultInstance.initFields();
        }

        public static final class Builder extends GeneratedMessage.Builder<Builder> implements NebulaMsgOrBuilder {
            private int bitField0_;
            private Object msgid_ = "";
            private ByteString body_ = ByteString.EMPTY;

            public static final Descriptors.Descriptor getDescriptor() {
                return Nebula.messageDescriptor;
            }

            protected GeneratedMessage.FieldAccessorTable internalGetFieldAccessorTable() {
                return Nebula.fieldAccessorTable.ensureFieldAccessorsInitialized(NebulaMsg.class, Builder.class);
            }

            private Builder() {
                this.maybeForceBuilderInitialization();
            }

            private Builder(GeneratedMessage.BuilderParent parent) {
                super(parent);
                this.maybeForceBuilderInitialization();
            }

            private void maybeForceBuilderInitialization() {
                if (NebulaMsg.alwaysUseFieldBuilders) {
                }

            }

            private static Builder create() {
                return new Builder();
            }

            public Builder clear() {
                super.clear();
                this.msgid_ = "";
                this.bitField0_ &= -2;
                this.body_ = ByteString.EMPTY;
                this.bitField0_ &= -3;
                return this;
            }

            public Builder clone() {
                return create().mergeFrom(this.buildPartial());
            }

            public Descriptors.Descriptor getDescriptorForType() {
                return Nebula.messageDescriptor;
            }

            public NebulaMsg getDefaultInstanceForType() {
                return NebulaMsg.getDefaultInstance();
            }

            public NebulaMsg build() {
                NebulaMsg result = this.buildPartial();
                if (!result.isInitialized()) {
                    throw newUninitializedMessageException(result);
                } else {
                    return result;
                }
            }

            public NebulaMsg buildPartial() {
                NebulaMsg result = new NebulaMsg(this);
                int from_bitField0_ = this.bitField0_;
                int to_bitField0_ = 0;
                if ((from_bitField0_ & 1) == 1) {
                    to_bitField0_ |= 1;
                }

                result.msgid_ = this.msgid_;
                if ((from_bitField0_ & 2) == 2) {
                    to_bitField0_ |= 2;
                }

                result.body_ = this.body_;
                result.bitField0_ = to_bitField0_;
                this.onBuilt();
                return result;
            }

            public Builder mergeFrom(Message other) {
                return other instanceof NebulaMsg ? this.mergeFrom((NebulaMsg) other) : super.mergeFrom(other);
            }

            public Builder mergeFrom(NebulaMsg other) {
                if (other == NebulaMsg.getDefaultInstance()) {
                    return this;
                } else {
                    if (other.hasMsgid()) {
                        this.bitField0_ |= 1;
                        this.msgid_ = other.msgid_;
                        this.onChanged();
                    }

                    if (other.hasBody()) {
                        this.setBody(other.getBody());
                    }

                    this.mergeUnknownFields(other.getUnknownFields());
                    return this;
                }
            }

            public final boolean isInitialized() {
                return this.hasMsgid();
            }

            public Builder mergeFrom(CodedInputStream input, ExtensionRegistryLite extensionRegistry) throws IOException {
                NebulaMsg parsedMessage = null;

                try {
                    parsedMessage = NebulaMsg.PARSER.parsePartialFrom(input, extensionRegistry);
                } catch (InvalidProtocolBufferException e) {
                    parsedMessage = (NebulaMsg) e.getUnfinishedMessage();
                    throw e;
                } finally {
                    if (parsedMessage != null) {
                        this.mergeFrom(parsedMessage);
                    }

                }

                return this;
            }

            public boolean hasMsgid() {
                return (this.bitField0_ & 1) == 1;
            }

            public String getMsgid() {
                Object ref = this.msgid_;
                if (!(ref instanceof String)) {
                    ByteString bs = (ByteString) ref;
                    String s = bs.toStringUtf8();
                    this.msgid_ = s;
                    return s;
                } else {
                    return (String) ref;
                }
            }

            public ByteString getMsgidBytes() {
                Object ref = this.msgid_;
                if (ref instanceof String) {
                    ByteString b = ByteString.copyFromUtf8((String) ref);
                    this.msgid_ = b;
                    return b;
                } else {
                    return (ByteString) ref;
                }
            }

            public Builder setMsgid(String value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.bitField0_ |= 1;
                    this.msgid_ = value;
                    this.onChanged();
                    return this;
                }
            }

            public Builder clearMsgid() {
                this.bitField0_ &= -2;
                this.msgid_ = NebulaMsg.getDefaultInstance().getMsgid();
                this.onChanged();
                return this;
            }

            public Builder setMsgidBytes(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.bitField0_ |= 1;
                    this.msgid_ = value;
                    this.onChanged();
                    return this;
                }
            }

            public boolean hasBody() {
                return (this.bitField0_ & 2) == 2;
            }

            public ByteString getBody() {
                return this.body_;
            }

            public Builder setBody(ByteString value) {
                if (value == null) {
                    throw new NullPointerException();
                } else {
                    this.bitField0_ |= 2;
                    this.body_ = value;
                    this.onChanged();
                    return this;
                }
            }

            public Builder clearBody() {
                this.bitField0_ &= -3;
                this.body_ = NebulaMsg.getDefaultInstance().getBody();
                this.onChanged();
                return this;
            }
        }
    }

    public interface NebulaMsgOrBuilder extends MessageOrBuilder {
        boolean hasMsgid();

        String getMsgid();

        ByteString getMsgidBytes();

        boolean hasBody();

        ByteString getBody();
    }

}
